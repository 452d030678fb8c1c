package kon.tooling

import kon.Kon
import kon.KonArray
import kon.KonBoolean
import kon.KonNumber
import kon.KonObject
import kon.KonParseException
import kon.KonParseResult
import kon.KonString
import kon.KonValue
import kon.PUNCTUATION
import kon.Token
import kon.TokenKind
import kon.WORD
import kon.tokenize
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.Severity
import kon.schema.KonSchemaReference
import kon.schema.KonSchemaSet
import kon.schema.ROOT
import kon.schema.TypeExpr
import kon.tooling.KonEditorDocument.Companion.schemaLanguage

/** What hover shows for the key token between the String indices [start] and [end]. */
class KonHover(val detail: String?, val documentation: String?, val start: Int, val end: Int)

/** A field offered where a key is typed; [text] replaces the text from [start] to [end]. */
class KonCompletion(
    val label: String, val text: String, val detail: String, val documentation: String?, val isType: Boolean, val start: Int, val end: Int,
)

/** One version of an open document: its parse, and the editing help that works from its tokens. */
class KonEditorDocument(val text: String, val sourceName: String) {
    private val tokens = tokenize(text)
    val parsed: KonParseResult = Kon.parse(tokens, sourceName)
    val references: List<KonSchemaReference> get() = parsed.references
    val hasSchemaRoot: Boolean get() = parsed.document?.let { it["root"] != null && it["types"] != null } ?: false

    /** Each key token with its key path, found once per version for hover. */
    private val keys by lazy { Outline().apply { tokens.forEach(::feed) }.keys }

    /** The key path, the declared type and the doc of the key at [offset]; null off a key. */
    fun hover(offset: Int, schema: KonSchemaSet?): KonHover? {
        val (token, path) = keys.firstOrNull { it.first.start <= offset && offset < it.first.end } ?: return null
        val field = schema?.objectType(schema.typeAt(path.dropLast(1).map { it?.value }))?.fields?.get(token.value)
        val detail = path.filterNotNull().joinToString(".") { it.text } + (field?.let { ": ${it.type.text}" } ?: "")
        return KonHover(detail, field?.doc ?: schema?.objectType(field?.type)?.doc, token.start, token.end)
    }

    /** The fields of the object type at [offset], where a key is typed there; else none. */
    fun complete(offset: Int, schema: KonSchemaSet): List<KonCompletion> {
        val outline = Outline()
        var start = offset
        var path: List<Token?>? = null
        for (token in tokens) {
            if (token.start >= offset) {
                path = outline.keyPath(typing = false)
                break
            }
            // A token that reaches the cursor is being typed: only a key can be completed.
            if (token.end >= offset && token.kind !in PUNCTUATION.values) {
                if (token.kind == TokenKind.WORD || token.kind == TokenKind.BACKTICK) path = outline.keyPath(typing = true)
                start = token.start
                break
            }
            outline.feed(token)
        }
        val type = schema.objectType(schema.typeAt((path ?: return emptyList()).map { it?.value })) ?: return emptyList()
        return type.fields.map { (name, field) ->
            KonCompletion(name, keyText(name), field.type.text, field.doc, field.type is TypeExpr.Named, start, offset)
        }
    }

    /** The document written canonically, members of schema types in the schema's order; null unless the parse is valid. */
    fun canonicalText(schema: KonSchemaSet?): String? {
        val document = parsed.document?.takeIf { parsed.isValid } ?: return null
        val lines = references.map { "@schema ${quote(it.location)}" }.toMutableList()
        if (lines.isNotEmpty() && document.members.isNotEmpty()) lines += ""
        block(document, ROOT, schema, "", lines)
        return lines.joinToString("") { "$it\n" }
    }

    companion object {
        /** The schema that schema files are checked against. */
        val schemaLanguage: KonSchemaSet by lazy {
            val name = "schema-language.kon"
            KonSchemaSet.load(name, Kon.parse(KonEditorDocument::class.java.getResource(name)!!.readText(), name).document!!)
        }
    }
}

object KonSchemaFiles {
    fun isDefinition(sourceName: String): Boolean = sourceName == "schema.kon" || sourceName.endsWith(".schema.kon")

    /** The schema language's diagnostics for [value]; when none is an error, also what load refuses. */
    fun validate(value: KonValue, sourceName: String): List<KonDiagnostic> {
        val diagnostics = schemaLanguage.validate(value, sourceName)
        if (diagnostics.any { it.severity == Severity.ERROR }) return diagnostics
        return try {
            KonSchemaSet.load(sourceName, value)
            diagnostics
        } catch (e: KonParseException) {
            diagnostics + e.diagnostic
        }
    }
}

private fun keyText(name: String) = if (WORD.matches(name)) name else "`$name`"

private fun quote(value: String) =
    "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\""

/** The members of [value], declared fields of its type first, each with its type. */
private fun ordered(value: KonObject, type: TypeExpr?, schema: KonSchemaSet?): List<Pair<kon.KonMember, TypeExpr?>> {
    val fields = schema?.objectType(type)?.fields.orEmpty()
    val members = fields.keys.mapNotNull { name -> value.members.firstOrNull { it.key == name } } +
        value.members.filter { it.key !in fields }
    return members.map { it to if (type is TypeExpr.MapOf) type.item else fields[it.key]?.type }
}

private fun block(value: KonObject, type: TypeExpr?, schema: KonSchemaSet?, indent: String, lines: MutableList<String>) {
    for ((member, memberType) in ordered(value, type, schema)) {
        val key = indent + keyText(member.key)
        val child = member.value
        when {
            child !is KonObject -> lines += "$key = ${inline(child, memberType, schema)}"
            child.members.isEmpty() -> lines += "$key {}"
            else -> {
                lines += "$key {"
                block(child, memberType, schema, "$indent  ", lines)
                lines += "$indent}"
            }
        }
    }
}

private fun inline(value: KonValue, type: TypeExpr?, schema: KonSchemaSet?): String = when (value) {
    is KonString -> quote(value.value)
    is KonNumber -> value.text
    is KonBoolean -> value.value.toString()
    is KonArray -> value.items.joinToString(", ", "[", "]") { inline(it, (type as? TypeExpr.ListOf)?.item, schema) }
    is KonObject -> if (value.members.isEmpty()) "{}" else ordered(value, type, schema)
        .joinToString(", ", "{ ", " }") { (member, memberType) -> "${keyText(member.key)} = ${inline(member.value, memberType, schema)}" }
}

private enum class State { KEY, AFTER_KEY, DOTTED, VALUE }

/** An object or a list being read; [path] holds the keys that lead to it, null for a list's item. */
private class Frame(val path: List<Token?>, val isList: Boolean) {
    val segments = mutableListOf<Token>()
    var state = State.KEY
}

/** Follows the tokens the way the grammar nests them, so it also serves text that does not parse. */
private class Outline {
    private val frames = mutableListOf(Frame(emptyList(), false))

    /** Each key token with its key path, itself last. */
    val keys = mutableListOf<Pair<Token, List<Token?>>>()

    /** The path that a key typed here extends, or null where no key goes. */
    fun keyPath(typing: Boolean): List<Token?>? {
        val frame = frames.last()
        return when {
            frame.isList -> null
            frame.state == State.KEY || (typing && frame.state == State.AFTER_KEY) -> frame.path
            frame.state == State.DOTTED -> frame.path + frame.segments
            else -> null
        }
    }

    fun feed(token: Token) {
        val frame = frames.last()
        if (frame.isList) {
            when (token.kind) {
                TokenKind.LBRACE -> frames += Frame(frame.path + null, false)
                TokenKind.LBRACKET -> frames += Frame(frame.path + null, true)
                TokenKind.RBRACKET -> pop()
                else -> Unit
            }
            return
        }
        val state = frame.state
        frame.state = State.KEY
        when {
            (token.kind == TokenKind.WORD || token.kind == TokenKind.BACKTICK) && state != State.VALUE -> {
                if (state != State.DOTTED) frame.segments.clear()
                keys += token to frame.path + frame.segments + token
                frame.segments += token
                frame.state = State.AFTER_KEY
            }
            token.kind == TokenKind.DOT && state == State.AFTER_KEY -> frame.state = State.DOTTED
            token.kind == TokenKind.EQUALS && state == State.AFTER_KEY -> frame.state = State.VALUE
            token.kind == TokenKind.LBRACE && (state == State.AFTER_KEY || state == State.VALUE) ->
                frames += Frame(frame.path + frame.segments, false)
            token.kind == TokenKind.LBRACKET && state == State.VALUE -> frames += Frame(frame.path + frame.segments, true)
            token.kind == TokenKind.RBRACE -> pop()
        }
    }

    private fun pop() {
        if (frames.size > 1) frames.removeAt(frames.lastIndex)
    }
}
