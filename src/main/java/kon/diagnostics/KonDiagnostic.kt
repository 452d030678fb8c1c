package kon.diagnostics

/** A position in a KON text: 1-based line, 1-based column in code points, a leading byte order mark not counted. */
data class KonSpan(val line: Int, val column: Int)

enum class Severity { ERROR, WARNING }

enum class KonErrorCode { E_SYNTAX, E_DUPLICATE_KEY, E_SCHEMA_REFERENCE, E_SCHEMA, E_TYPE, E_MISSING_FIELD, E_UNKNOWN_FIELD }

/** A problem found in [source], the name given to parse, validate or load. */
data class KonDiagnostic(
    val code: KonErrorCode,
    val severity: Severity,
    val message: String,
    val span: KonSpan,
    val source: String,
) {
    fun render(): String = "$source:${span.line}:${span.column}: $message"
}
