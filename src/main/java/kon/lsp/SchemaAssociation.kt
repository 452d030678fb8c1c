/*
 * Holds an optional schema set and its diagnostics; both default to empty.
 */
package kon.lsp

import kon.diagnostics.KonDiagnostic
import kon.schema.KonSchemaSet

internal data class SchemaAssociation(
    val schema: KonSchemaSet? = null,
    val diagnostics: List<KonDiagnostic> = emptyList(),
)
