/*
 * Splits text into tokens with spans of a 1-based line and a 1-based column counted in code
 * points, skipping a leading byte order mark, spaces, tabs and line ends. Bad input does not stop
 * the scan: the token is still emitted, with an error message that the parser raises when it
 * reaches it. Strings and backtick keys cannot cross a line end, and their value holds the
 * unescaped content. The list always ends with an EOF token.
 */
package kon

import kon.diagnostics.KonSpan

internal enum class TokenKind { LBRACE, RBRACE, LBRACKET, RBRACKET, EQUALS, COMMA, DOT, WORD, BACKTICK, STRING, NUMBER, DIRECTIVE, ERROR, EOF }

/**
 * One token of a KON text. [text] is the token as written and [value] its content (a string's or a
 * backtick key's, unescaped); [start] and [end] are String indices. A token that breaks a rule
 * carries [error], the syntax error the parser stops at.
 */
internal class Token(
    val kind: TokenKind,
    val text: String,
    val value: String,
    val start: Int,
    val end: Int,
    val span: KonSpan,
    val error: String? = null,
)

/**
 * A hyphen may follow the first character, so "is-word_1" is one word.
 */
internal val WORD = Regex("[A-Za-z_][A-Za-z0-9_-]*")
/**
 * A leading '+' or '.' is not accepted. Because WORD is tried first and cannot start with a digit
 * or '-', the two patterns never compete.
 */
private val NUMBER = Regex("-?[0-9]+(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
internal val PUNCTUATION = mapOf(
    '{' to TokenKind.LBRACE, '}' to TokenKind.RBRACE, '[' to TokenKind.LBRACKET, ']' to TokenKind.RBRACKET,
    '=' to TokenKind.EQUALS, ',' to TokenKind.COMMA, '.' to TokenKind.DOT,
)
private val ESCAPES = mapOf('"' to '"', '\\' to '\\', 'n' to '\n', 't' to '\t')

/** Splits the whole text into tokens, going on after a bad one, and ends with an EOF token. */
internal fun tokenize(text: String): List<Token> {
    val tokens = mutableListOf<Token>()
    /**
     * lineStart begins after the byte order mark, so the mark adds nothing to first-line columns.
     */
    var i = if (text.startsWith('\uFEFF')) 1 else 0
    var line = 1
    var lineStart = i
    fun lineEnd(at: Int) = at >= text.length || text[at] == '\n' || text[at] == '\r'
    while (i < text.length) {
        val start = i
        // Columns count code points, so a surrogate pair is one column; in "`😀` = x" the x is at
        // column 7.
        val span = KonSpan(line, text.codePointCount(lineStart, start) + 1)
        // The span is taken at the token start, and add moves i to end.
        fun add(kind: TokenKind, end: Int, value: String = text.substring(start, end), error: String? = null) {
            tokens += Token(kind, text.substring(start, end), value, start, end, span, error)
            i = end
        }
        val c = text[i]
        when {
            c == '\n' || c == '\r' -> {
                // CRLF counts as one line end, and a lone CR also ends a line.
                i += if (c == '\r' && text.startsWith("\n", i + 1)) 2 else 1
                line++
                lineStart = i
            }
            c == ' ' || c == '\t' -> i++
            c in PUNCTUATION -> add(PUNCTUATION.getValue(c), i + 1)
            c == '"' -> {
                val value = StringBuilder()
                var error: String? = null
                var at = i + 1
                // A backslash just before a line end is not treated as an escape; it is appended,
                // and the loop then stops as unterminated.
                while (!lineEnd(at) && text[at] != '"') {
                    if (text[at] == '\\' && !lineEnd(at + 1)) {
                        val escaped = ESCAPES[text[at + 1]]
                        // Only the first invalid escape is reported, and its character is kept
                        // literally so the value is still built.
                        if (escaped == null) error = error ?: "invalid escape \\${text[at + 1]}"
                        value.append(escaped ?: text[at + 1])
                        at += 2
                    } else {
                        value.append(text[at++])
                    }
                }
                // An unterminated string ends before the line end and has no closing quote to
                // include.
                if (lineEnd(at)) add(TokenKind.STRING, at, value.toString(), "unterminated string")
                else add(TokenKind.STRING, at + 1, value.toString(), error)
            }
            c == '`' -> {
                var at = i + 1
                while (!lineEnd(at) && text[at] != '`') at++
                val value = text.substring(i + 1, at)
                when {
                    lineEnd(at) -> add(TokenKind.BACKTICK, at, value, "unterminated backtick key")
                    value.isEmpty() -> add(TokenKind.BACKTICK, at + 1, value, "empty backtick key")
                    else -> add(TokenKind.BACKTICK, at + 1, value)
                }
            }
            // Only "@schema" becomes a directive; "@x" becomes an error token covering the whole
            // word, and a lone '@' falls to the unexpected-character case.
            c == '@' && WORD.matchAt(text, i + 1) != null -> {
                val end = WORD.matchAt(text, i + 1)!!.range.last + 1
                if (text.substring(i, end) == "@schema") add(TokenKind.DIRECTIVE, end)
                else add(TokenKind.ERROR, end, error = "unknown directive ${text.substring(i, end)}")
            }
            WORD.matchAt(text, i) != null -> add(TokenKind.WORD, WORD.matchAt(text, i)!!.range.last + 1)
            NUMBER.matchAt(text, i) != null -> add(TokenKind.NUMBER, NUMBER.matchAt(text, i)!!.range.last + 1)
            else -> {
                // Takes a whole code point, so the message never splits a surrogate pair.
                val end = i + Character.charCount(text.codePointAt(i))
                add(TokenKind.ERROR, end, error = "unexpected character '${text.substring(i, end)}'")
            }
        }
    }
    /**
     * EOF sits just past the last character, on the last line.
     */
    tokens += Token(TokenKind.EOF, "", "", text.length, text.length, KonSpan(line, text.codePointCount(lineStart, text.length) + 1))
    return tokens
}
