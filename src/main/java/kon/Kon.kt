/*
 * Parses lexer tokens into a tree of KON values whose root is an implicit object holding the
 * top-level members. Kon.parse tokenizes the text, then runs a one-shot Parser whose position
 * moves forward only through peek and next. A token carrying a lexer error, or any unexpected
 * token, throws KonParseException out of the recursive descent. parse catches it, keeps that
 * single diagnostic and returns a null document. Leading @schema directives are collected before
 * members, dotted keys expand into nested objects, and duplicate keys are recorded without
 * stopping the parse.
 */
package kon

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.schema.KonSchemaReference

/** A KON value; its span is its first token's. */
sealed class KonValue {
    abstract val span: KonSpan
}

class KonString(val value: String, override val span: KonSpan) : KonValue()

/** A number as written. */
class KonNumber(val text: String, override val span: KonSpan) : KonValue()

class KonBoolean(val value: Boolean, override val span: KonSpan) : KonValue()

class KonArray(val items: List<KonValue>, override val span: KonSpan) : KonValue()

class KonMember(val key: String, val keySpan: KonSpan, val value: KonValue)

/** An object, its members in document order. */
class KonObject(override val span: KonSpan) : KonValue() {
    /**
     * Internal and mutable so the parser can append to it; members exposes the same list typed
     * read-only.
     */
    internal val entries = mutableListOf<KonMember>()
    val members: List<KonMember> get() = entries

    /**
     * Linear scan returning the first match; the parser never appends a second member with the
     * same key.
     */
    operator fun get(key: String): KonValue? = entries.firstOrNull { it.key == key }?.value
}

class KonParseResult(
    val document: KonObject?,
    val diagnostics: List<KonDiagnostic>,
    val references: List<KonSchemaReference>,
) {
    /**
     * Only ERROR diagnostics count, so a duplicate key alone makes a result invalid even though
     * its document is non-null.
     */
    val isValid: Boolean get() = diagnostics.none { it.severity == Severity.ERROR }
}

/**
 * The exception message is the rendered "source:line:column: message" form.
 */
class KonParseException(val diagnostic: KonDiagnostic) : Exception(diagnostic.render())

object Kon {
    /** Parses [text]; the first syntax error stops the parse and leaves the document null. Never throws. */
    fun parse(text: String, sourceName: String): KonParseResult = parse(tokenize(text), sourceName)

    internal fun parse(tokens: List<Token>, sourceName: String): KonParseResult = Parser(tokens, sourceName).parse()
}

private class Parser(private val tokens: List<Token>, private val source: String) {
    private var position = 0
    private val diagnostics = mutableListOf<KonDiagnostic>()
    private val references = mutableListOf<KonSchemaReference>()

    fun parse(): KonParseResult {
        val document = try {
            while (peek().kind == TokenKind.DIRECTIVE) {
                val directive = next()
                val location = peek()
                // The location is only peeked until it passes the check, and an empty string is
                // rejected like a missing one.
                if (location.kind != TokenKind.STRING || location.value.isEmpty()) {
                    fail(KonErrorCode.E_SCHEMA_REFERENCE, "@schema needs a non-empty string", directive.span)
                }
                references += KonSchemaReference(next().value, directive.span, source)
            }
            // Tokens from tokenize always end in EOF, so first() has an element, and text with no
            // tokens gets the root position 1:1.
            val first = tokens.first()
            KonObject(if (first.kind == TokenKind.EOF) KonSpan(1, 1) else first.span).also { members(it, TokenKind.EOF) }
        } catch (e: KonParseException) {
            diagnostics += e.diagnostic
            null
        }
        return KonParseResult(document, diagnostics, references)
    }

    /**
     * Every look at a token raises the lexer error it carries, so such an error surfaces exactly
     * when the parser reaches that token.
     */
    private fun peek(): Token = tokens[position].also { token ->
        token.error?.let { fail(KonErrorCode.E_SYNTAX, it, token.span) }
    }

    /**
     * Never passes EOF, because each loop stops at its closer or fails at EOF through expected.
     */
    private fun next(): Token = peek().also { position++ }

    private fun fail(code: KonErrorCode, message: String, span: KonSpan): Nothing =
        throw KonParseException(KonDiagnostic(code, Severity.ERROR, message, span, source))

    private fun expected(what: String): Nothing = peek().let { token ->
        fail(KonErrorCode.E_SYNTAX, "expected $what, found ${if (token.kind == TokenKind.EOF) "end of text" else "'${token.text}'"}", token.span)
    }

    /**
     * A comma between members is optional and a trailing one is allowed; two commas in a row reach
     * key() and fail with "expected key, found ','".
     */
    private fun members(target: KonObject, closer: TokenKind) {
        while (peek().kind != closer) {
            member(target)
            if (peek().kind == TokenKind.COMMA) next()
        }
    }

    private fun member(into: KonObject) {
        if (peek().kind == TokenKind.DIRECTIVE) {
            fail(KonErrorCode.E_SCHEMA_REFERENCE, "@schema must come before the first member", peek().span)
        }
        var target = into
        var key = key()
        // A dotted key goes into the object an earlier segment names, or makes it.
        while (peek().kind == TokenKind.DOT) {
            next()
            val existing = target[key.value]
            target = when {
                existing is KonObject -> existing
                // The key already holds a non-object, so a duplicate is reported and a detached
                // object takes the rest of the dotted key, whose members are then dropped; "a = 1"
                // then "a.b = 2" reports 'a'.
                existing != null -> KonObject(key.span).also { duplicate(key) }
                else -> KonObject(key.span).also { target.entries += KonMember(key.value, key.span, it) }
            }
            key = key()
        }
        val value = when (peek().kind) {
            // '=' may be followed by any value, while a '{' directly after the key is shorthand
            // for an object value.
            TokenKind.EQUALS -> next().let { value() }
            TokenKind.LBRACE -> value()
            else -> expected("'=' or '{'")
        }
        // Checked only after the value is parsed, so its tokens are consumed and the later value
        // is dropped; after "a.c.d = 2", "a.c { }" reports 'c'.
        if (target[key.value] != null) duplicate(key) else target.entries += KonMember(key.value, key.span, value)
    }

    private fun duplicate(key: Token) {
        diagnostics += KonDiagnostic(KonErrorCode.E_DUPLICATE_KEY, Severity.ERROR, "duplicate key '${key.value}'", key.span, source)
    }

    private fun key(): Token =
        if (peek().kind == TokenKind.WORD || peek().kind == TokenKind.BACKTICK) next() else expected("key")

    private fun value(): KonValue {
        val token = peek()
        return when {
            token.kind == TokenKind.STRING -> KonString(next().value, token.span)
            token.kind == TokenKind.NUMBER -> KonNumber(next().text, token.span)
            // Booleans are WORD tokens matched by text, so true and false stay usable as keys.
            token.text == "true" || token.text == "false" -> KonBoolean(next().text == "true", token.span)
            token.kind == TokenKind.LBRACE -> KonObject(next().span).also {
                members(it, TokenKind.RBRACE)
                // Consumes the '}' that members stopped at.
                next()
            }
            token.kind == TokenKind.LBRACKET -> {
                next()
                val items = mutableListOf<KonValue>()
                while (peek().kind != TokenKind.RBRACKET) {
                    items += value()
                    // Unlike object members, items need commas between them: "[1 2]" fails at '2',
                    // while a trailing comma is accepted.
                    if (peek().kind == TokenKind.COMMA) next() else if (peek().kind != TokenKind.RBRACKET) expected("',' or ']'")
                }
                next()
                KonArray(items, token.span)
            }
            else -> expected("value")
        }
    }
}
