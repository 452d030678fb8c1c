package kon.lsp

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kon.Kon
import kon.KonParseException
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.Severity
import kon.schema.KonSchemaSet
import kon.schema.resolveSchemaReferences
import kon.tooling.KonEditorDocument
import kon.tooling.KonSchemaFiles

/** Resolves the authoritative schema association for each open document. */
internal class DocumentSchemas(
    private val openText: (Path) -> String?,
) {
    /** Resolves all schema references and derives validation diagnostics for [document]. */
    fun resolve(document: OpenDocument): SchemaAssociation {
        val snapshot = document.snapshot
        // Definition files use the meta-schema even if they carry references.
        if (KonSchemaFiles.isDefinition(snapshot.sourceName)) {
            return metaSchema(document)
        }
        // All schema references in the document are combined; the resulting
        // schema validates it, and is null when resolution fails.
        val references = snapshot.references
        // If parsing already reported a schema reference error, no schema is attached and no
        // further diagnostics are added, so that error is not reported twice.
        if (snapshot.parsed.diagnostics.any { it.code == KonErrorCode.E_SCHEMA_REFERENCE }) {
            return SchemaAssociation()
        }
        // Explicit references take precedence over a schema root and over a sibling schema.kon.
        if (references.isNotEmpty()) {
            val resolved = resolveSchemaReferences(references) { reference ->
                schemaPath(document.path, reference.location)?.let(::read)
            }
            val httpsSpans = references.filter { it.location.startsWith("https://") }.map { it.span }.toSet()
            val diagnostics = resolved.diagnostics.map { diagnostic ->
                if (diagnostic.span in httpsSpans) {
                    diagnostic.copy(message = "HTTPS schema loading is disabled")
                } else {
                    diagnostic
                }
            }
            return associate(document, resolved.schema, diagnostics)
        }
        if (snapshot.hasSchemaRoot) {
            // The document defines its own schema root: it validates against the
            // meta-schema rather than a sibling schema.kon.
            return metaSchema(document)
        }
        val schema = document.path?.resolveSibling("schema.kon")?.let { schemaPath ->
            val text = read(schemaPath) ?: return@let null
            val parsedSchema = Kon.parse(text, schemaPath.fileName.toString())
            val value = parsedSchema.document
            if (value == null || !parsedSchema.isValid) {
                return@let null
            }
            // A sibling schema with error diagnostics against the schema
            // language is ignored.
            val gate = KonEditorDocument.schemaLanguage.validate(value)
            if (gate.any { it.severity == Severity.ERROR }) {
                return@let null
            }
            try {
                KonSchemaSet.load(schemaPath.fileName.toString(), value)
            } catch (e: KonParseException) {
                null
            }
        }
        return associate(document, schema)
    }

    private fun metaSchema(document: OpenDocument): SchemaAssociation {
        val parsed = document.snapshot.parsed
        val value = parsed.document
        val diagnostics = if (value == null || !parsed.isValid) {
            emptyList()
        } else {
            KonSchemaFiles.validate(value, document.snapshot.sourceName)
        }
        return SchemaAssociation(KonEditorDocument.schemaLanguage, diagnostics)
    }

    private fun associate(
        document: OpenDocument,
        schema: KonSchemaSet?,
        diagnostics: List<KonDiagnostic> = emptyList(),
    ): SchemaAssociation {
        val parsed = document.snapshot.parsed
        val value = parsed.document
        // When the parse is invalid, only resolution diagnostics are kept.
        val validation = if (schema == null || value == null || !parsed.isValid) {
            emptyList()
        } else {
            schema.validate(value, document.snapshot.sourceName)
        }
        return SchemaAssociation(schema, diagnostics + validation)
    }

    /**
     * Text from an open editor buffer wins over the file on disk. A missing file, a non-regular
     * file, or an I/O or security failure reads as null.
     */
    private fun read(path: Path): String? = openText(path) ?: try {
        if (Files.isRegularFile(path)) Files.readString(path) else null
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}

/**
 * Resolves a schema reference location to a file-system [Path], or null for
 * locations that can not be read locally (non-`https://` relative references
 * resolve against [documentPath]; `https://` is never dereferenced).
 */
internal fun schemaPath(documentPath: Path?, location: String): Path? =
    if (location.startsWith("https://")) {
        null
    } else {
        try {
            // Path.of throws InvalidPathException, a subclass of IllegalArgumentException, for
            // malformed locations.
            val local = Path.of(location)
            // A relative location resolves against the document's directory, e.g. /a/b/doc.kon
            // with ../s.kon gives /a/s.kon. Without a document path it gives null.
            if (local.isAbsolute) local.normalize() else documentPath?.resolveSibling(local)?.normalize()
        } catch (e: IllegalArgumentException) {
            null
        }
    }
