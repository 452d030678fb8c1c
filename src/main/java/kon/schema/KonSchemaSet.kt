/*
 * Turns schema documents, which are KON objects with a root name and a types object, into
 * KonSchemaSet, checks values against them, and resolves @schema references. Loader reads each
 * field's type string through typeExpr and rejects names not declared under types, throwing an
 * E_SCHEMA diagnostic at the first problem. A KonSchemaSet's root type merges the fields of all
 * its roots. validate walks a value recursively through check and collects diagnostics instead of
 * stopping. resolveSchemaReferences parses and loads each referenced text and combines the sets
 * only when every one succeeds, while typeAt and objectType give editor tooling the type at a key
 * path.
 */
package kon.schema

import kon.Kon
import kon.KonArray
import kon.KonBoolean
import kon.KonNumber
import kon.KonObject
import kon.KonParseException
import kon.KonString
import kon.KonValue
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity

/** One `@schema` line of a document. */
data class KonSchemaReference(val location: String, val span: KonSpan, val source: String)

/** A type expression as written in [text]. */
internal sealed class TypeExpr(val text: String) {
    class Primitive(text: String) : TypeExpr(text)
    /**
     * typeExpr builds ListOf from "[T]" and MapOf from "{T}", keeping the written text at each
     * level.
     */
    class ListOf(val item: TypeExpr, text: String) : TypeExpr(text)
    class MapOf(val item: TypeExpr, text: String) : TypeExpr(text)
    class Named(text: String) : TypeExpr(text)
}

/**
 * optional is false when the schema leaves it out, and doc may be null.
 */
internal class KonField(val type: TypeExpr, val optional: Boolean, val doc: String?)

internal class KonObjectType(val doc: String?, val fields: Map<String, KonField>)

/** The empty name, which no key can have, stands for the fields of all roots together. */
internal val ROOT = TypeExpr.Named("")

/**
 * Int and Number differ only in check, where Int rejects numbers written with a fraction or
 * exponent.
 */
private val PRIMITIVES = setOf("String", "Int", "Number", "Bool")

/** One schema, or several combined: the roots in order, the types merged, the first definition of a name winning. */
class KonSchemaSet internal constructor(
    private val roots: List<String>,
    internal val types: Map<String, KonObjectType>,
) {
    /**
     * The fields of all roots in order, the first root wins on a shared field name; getValue
     * expects every root name to be in types.
     */
    private val root = KonObjectType(null, firstWins(roots.map { types.getValue(it).fields }))

    /**
     * Compares by identity with ROOT; primitives, lists, maps and unknown names give null.
     */
    internal fun objectType(type: TypeExpr?): KonObjectType? =
        if (type === ROOT) root else (type as? TypeExpr.Named)?.let { types[it.text] }

    /** The type at [path] from the root: a key steps into a field or a map's member, null into a list's item. */
    internal fun typeAt(path: List<String?>): TypeExpr? = path.fold(ROOT as TypeExpr?) { type, key ->
        when {
            // A null key steps into a list's item, and is null for anything else; with l typed
            // "[[T]]", the path l, null, null gives T.
            key == null -> (type as? TypeExpr.ListOf)?.item
            // Any key steps into a map's item type, so with m typed "{T}", the path m, k gives T.
            type is TypeExpr.MapOf -> type.item
            else -> objectType(type)?.fields?.get(key)?.type
        }
    }

    /** Checks [value] against the root type. */
    fun validate(value: KonValue, sourceName: String = ""): List<KonDiagnostic> =
        mutableListOf<KonDiagnostic>().also { check(value, ROOT, sourceName, it) }

    private fun check(value: KonValue, type: TypeExpr, source: String, out: MutableList<KonDiagnostic>) {
        fun report(code: KonErrorCode, message: String, span: KonSpan, severity: Severity = Severity.ERROR) {
            out += KonDiagnostic(code, severity, message, span, source)
        }
        // Named and MapOf both need an object. Int rejects text containing '.', 'e' or 'E', so
        // "1e3" counts as a Number.
        val matches = when (type) {
            is TypeExpr.Primitive -> when (type.text) {
                "String" -> value is KonString
                "Int" -> value is KonNumber && value.text.none { it in ".eE" }
                "Number" -> value is KonNumber
                else -> value is KonBoolean
            }
            is TypeExpr.ListOf -> value is KonArray
            else -> value is KonObject
        }
        // A mismatch gives one diagnostic at the value and stops descent into it; under m typed
        // "{T}", "b = 2" gives "expected T, found Number".
        if (!matches) return report(KonErrorCode.E_TYPE, "expected ${type.text}, found ${kindOf(value)}", value.span)
        when (type) {
            is TypeExpr.ListOf -> (value as KonArray).items.forEach { check(it, type.item, source, out) }
            is TypeExpr.MapOf -> (value as KonObject).members.forEach { check(it.value, type.item, source, out) }
            is TypeExpr.Named -> {
                // Holds for loaded schemas, since Loader rejects unknown names and ROOT maps to
                // the merged root.
                val fields = objectType(type)!!.fields
                val members = (value as KonObject).members
                for (member in members) {
                    val field = fields[member.key]
                    if (field == null) {
                        // An unknown field is only a warning, and its value is not checked.
                        report(KonErrorCode.E_UNKNOWN_FIELD, "unknown field '${member.key}'", member.keySpan, Severity.WARNING)
                    } else {
                        check(member.value, field.type, source, out)
                    }
                }
                // Reported at the object's first token after all member checks, so "b { y = 1 }"
                // gives unknown 'y' at column 5 before missing 'x' at column 3.
                fields.filter { (name, field) -> !field.optional && members.none { it.key == name } }
                    .forEach { (name, _) -> report(KonErrorCode.E_MISSING_FIELD, "missing field '$name'", value.span) }
            }
            is TypeExpr.Primitive -> Unit
        }
    }

    companion object {
        /** Reads a schema document; throws [KonParseException] (E_SCHEMA) at the first thing it cannot read. */
        fun load(name: String, value: KonValue): KonSchemaSet = Loader(name).load(value)

        /**
         * Roots concatenate in set order, and a type name defined in several sets keeps its first
         * definition.
         */
        internal fun combine(sets: List<KonSchemaSet>) = KonSchemaSet(sets.flatMap { it.roots }, firstWins(sets.map { it.types }))
    }
}

/** The entries of all [maps] in order, the first of a name winning. */
private fun <V> firstWins(maps: List<Map<String, V>>): Map<String, V> =
    LinkedHashMap<String, V>().apply { maps.forEach { map -> map.forEach { (name, value) -> putIfAbsent(name, value) } } }

internal fun kindOf(value: KonValue) = when (value) {
    is KonString -> "String"
    is KonNumber -> "Number"
    is KonBoolean -> "Bool"
    is KonArray -> "List"
    is KonObject -> "Object"
}

private class Loader(private val name: String) {
    fun fail(message: String, at: KonValue): Nothing =
        throw KonParseException(KonDiagnostic(KonErrorCode.E_SCHEMA, Severity.ERROR, message, at.span, name))

    /**
     * A null value, meaning an absent field, passes through as null, while a present value of the
     * wrong kind fails at its span.
     */
    inline fun <reified T : KonValue> read(value: KonValue?, kind: String): T? =
        value?.let { it as? T ?: fail("expected $kind, found ${kindOf(it)}", it) }

    fun load(value: KonValue): KonSchemaSet {
        // Non-null because read returns null only for null input.
        val schema = read<KonObject>(value, "Object")!!
        val root = read<KonString>(schema["root"], "String") ?: fail("missing field 'root'", schema)
        val types = read<KonObject>(schema["types"], "Object") ?: fail("missing field 'types'", schema)
        // Names are gathered before any type is read, so a field may name a type declared later.
        val names = types.members.map { it.key }.toSet()
        if (root.value !in names) fail("unknown type '${root.value}'", root)
        val loaded = types.members.associate { member ->
            val type = read<KonObject>(member.value, "Object")!!
            // A type without "fields" loads with no fields.
            val fields = read<KonObject>(type["fields"], "Object")?.members.orEmpty().associate { field ->
                val spec = read<KonObject>(field.value, "Object")!!
                val expression = read<KonString>(spec["type"], "String") ?: fail("missing field 'type'", spec)
                // The error points at the type string itself; "[Int" fails here.
                val parsed = typeExpr(expression.value) ?: fail("malformed type expression '${expression.value}'", expression)
                unknownName(parsed, names)?.let { fail("unknown type '$it'", expression) }
                field.key to KonField(parsed, read<KonBoolean>(spec["optional"], "Bool")?.value ?: false, read<KonString>(spec["doc"], "String")?.value)
            }
            member.key to KonObjectType(read<KonString>(type["doc"], "String")?.value, fields)
        }
        // A freshly loaded set has one root.
        return KonSchemaSet(listOf(root.value), loaded)
    }

    /**
     * Recurses through list and map items to the named type at the bottom.
     */
    fun unknownName(type: TypeExpr, names: Set<String>): String? = when (type) {
        is TypeExpr.ListOf -> unknownName(type.item, names)
        is TypeExpr.MapOf -> unknownName(type.item, names)
        is TypeExpr.Named -> type.text.takeIf { it !in names }
        is TypeExpr.Primitive -> null
    }
}

/**
 * Strips one bracket pair per level: "[[T]]" becomes ListOf(ListOf(Named "T")), while "[Int"
 * matches no case and gives null.
 */
internal fun typeExpr(text: String): TypeExpr? = when {
    text in PRIMITIVES -> TypeExpr.Primitive(text)
    text.startsWith("[") && text.endsWith("]") -> typeExpr(text.substring(1, text.length - 1))?.let { TypeExpr.ListOf(it, text) }
    text.startsWith("{") && text.endsWith("}") -> typeExpr(text.substring(1, text.length - 1))?.let { TypeExpr.MapOf(it, text) }
    // Any non-blank text without brackets is taken as a name; Loader checks later that the name
    // exists.
    text.isNotBlank() && text.none { it in "[]{}" } -> TypeExpr.Named(text)
    else -> null
}

/**
 * schema is null when any reference failed or there were none.
 */
class KonSchemaResolution(val schema: KonSchemaSet?, val diagnostics: List<KonDiagnostic>)

/** Loads the schema each reference names, with [read] giving its text or null, and combines them when all load. */
fun resolveSchemaReferences(
    references: List<KonSchemaReference>,
    read: (KonSchemaReference) -> String?,
): KonSchemaResolution {
    val diagnostics = mutableListOf<KonDiagnostic>()
    val sets = references.mapNotNull { reference ->
        fun refuse(message: String): KonSchemaSet? = null.also {
            diagnostics += KonDiagnostic(KonErrorCode.E_SCHEMA_REFERENCE, Severity.ERROR, message, reference.span, reference.source)
        }
        val text = read(reference) ?: return@mapNotNull refuse("cannot read schema ${reference.location}")
        val parsed = Kon.parse(text, reference.location)
        try {
            // A parse error is rethrown so that it shares the load failure path; only the first
            // error's message is kept.
            if (!parsed.isValid) throw KonParseException(parsed.diagnostics.first { it.severity == Severity.ERROR })
            KonSchemaSet.load(reference.location, parsed.document!!)
        } catch (e: KonParseException) {
            refuse("invalid schema ${reference.location}: ${e.diagnostic.message}")
        }
    }
    /**
     * All or nothing: a single failed reference leaves no schema at all.
     */
    return KonSchemaResolution(if (diagnostics.isEmpty() && sets.isNotEmpty()) KonSchemaSet.combine(sets) else null, diagnostics)
}
