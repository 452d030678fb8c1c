/*
 * Holds one version of an open document: its parsed snapshot, a position table over the same text,
 * and a schema association set later. Schema paths are resolved lazily and only once per instance.
 */
package kon.lsp

import java.nio.file.Path
import kon.schema.KonSchemaReference
import kon.tooling.KonEditorDocument
import kon.tooling.KonSchemaFiles

internal class OpenDocument(val uri: String, text: String, val version: Int) {
    /**
     * Null when the URI is not a file path; the source name then falls back to the URI, and no
     * sibling schema is assumed.
     */
    val path: Path? = filePath(uri)
    val snapshot = KonEditorDocument(text, path?.fileName?.toString() ?: uri)
    val positions = SourcePositions(text)
    var association: SchemaAssociation? = null
    val schemaPaths: List<Path> by lazy {
        if (KonSchemaFiles.isDefinition(snapshot.sourceName)) {
            emptyList()
        } else {
            // Explicit references drop any that resolve to nothing. If references exist but none
            // resolves, the list stays empty instead of falling back to the sibling "schema.kon".
            snapshot
                .references
                .takeIf(List<KonSchemaReference>::isNotEmpty)
                ?.mapNotNull { schemaPath(path, it.location) }
                ?: listOfNotNull(path?.resolveSibling("schema.kon"))
        }
    }
}
