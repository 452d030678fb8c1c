/*
 * Pins the parser, lexer positions, schema loading and validation, and editor help through
 * rendered "source:line:column: message" strings. The shared service schema is used by the
 * validation, completion, hover and formatting tests.
 */
package kon

import kon.diagnostics.KonSpan
import kon.lsp.SourcePositions
import kon.schema.KonSchemaSet
import kon.schema.resolveSchemaReferences
import kon.tooling.KonEditorDocument
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RulesTest {
    /**
     * The diagnostics of parsing text as source "t", rendered.
     */
    private fun messages(text: String) = Kon.parse(text, "t").diagnostics.map { it.render() }

    private fun schema(text: String) = KonSchemaSet.load("s", Kon.parse(text, "s").document!!)

    /**
     * S has an Int field whose key needs backticks, m mapping to T and l a list of lists of T; T
     * needs Int x and allows an optional Bool y.
     */
    private val service = schema(
        "root = \"S\"\ntypes { S { fields { `odd key` { type = \"Int\" }, m { type = \"{T}\" }, l { type = \"[[T]]\" } } }, " +
            "T { fields { x { type = \"Int\" }, y { type = \"Bool\", optional = true } } } }",
    )

    @Test
    fun `dotted keys merge into one object and a repeated last segment is a duplicate`() {
        // a.b makes a and a.c.d makes c, so "a.c { }" repeats c at 3:3 and "a.b = 3" repeats b at
        // 4:3.
        val result = Kon.parse("a.b = 1\na.c.d = 2\na.c { }\na.b = 3", "t")
        assertEquals(listOf("b", "c"), (result.document!!["a"] as KonObject).members.map { it.key })
        assertEquals(listOf("t:3:3: duplicate key 'c'", "t:4:3: duplicate key 'b'"), result.diagnostics.map { it.render() })
        assertEquals(false, result.isValid)
        // Backtick segments keep spaces and dots inside the key.
        assertEquals(listOf("x.y"), ((Kon.parse("`a b`.`x.y` = 1", "t").document!!["a b"]) as KonObject).members.map { it.key })
        assertEquals(listOf("t:1:1: empty backtick key"), messages("`` = 1"))
    }

    @Test
    fun `the first syntax error stops the parse and keeps the references before it`() {
        // "[1 2]" fails at 2:8, so "b = @x" is never reached and its directive error is not
        // reported.
        val result = Kon.parse("@schema \"s.kon\"\na = [1 2]\nb = @x", "t")
        assertNull(result.document)
        assertEquals(listOf("s.kon"), result.references.map { it.location })
        assertEquals(listOf("t:2:8: expected ',' or ']', found '2'"), result.diagnostics.map { it.render() })
        assertEquals(listOf("t:2:1: @schema must come before the first member"), messages("a = 1\n@schema \"s\""))
    }

    @Test
    fun `positions count line ends, skip a byte order mark and walk code points`() {
        // Mixes a byte order mark, CRLF, a surrogate pair and a lone CR; the x after "`😀` = " is
        // at column 7.
        val text = "\uFEFFa = 1\r\n`\uD83D\uDE00` = x\rb"
        assertEquals(listOf("t:2:7: expected value, found 'x'"), messages(text))
        val positions = SourcePositions(text)
        assertEquals(Range(Position(1, 7), Position(1, 8)), positions.diagnosticRange(KonSpan(2, 7)))
        assertEquals(Range(Position(0, 1), Position(0, 2)), positions.diagnosticRange(KonSpan(1, 1)))
        assertEquals(text.length, positions.offset(Position(2, 5)))
    }

    @Test
    fun `type expressions check lists, maps and ints`() {
        // "1e3" starts at column 13, "b = 2" puts 2 at column 22 and "1.5" starts at column 13;
        // T's missing y is optional, so it is not reported.
        val value = Kon.parse("`odd key` = 1e3\nm { a { x = 1 }, b = 2 }\nl = [[{ x = 1.5, y = true }]]", "d").document!!
        assertEquals(
            listOf("d:1:13: expected Int, found Number", "d:2:22: expected T, found Number", "d:3:13: expected Int, found Number"),
            service.validate(value, "d").map { it.render() },
        )
        val malformed = assertThrows<KonParseException> { schema("root = \"S\"\ntypes { S { fields { a { type = \"[Int\" } } } }") }
        assertEquals("s:2:33: malformed type expression '[Int'", malformed.diagnostic.render())
    }

    @Test
    fun `combined schemas accept the fields of every root and keep the first type of a name`() {
        // Both schemas define T with different fields.
        val texts = mapOf(
            "a" to "root = \"A\"\ntypes { A { fields { a { type = \"T\" } } }, T { fields { x { type = \"Int\" } } } }",
            "b" to "root = \"B\"\ntypes { B { fields { b { type = \"T\" } } }, T { fields { y { type = \"Int\" } } } }",
        )
        val document = Kon.parse("@schema \"a\"\n@schema \"b\"\na { x = 1 }\nb { y = 1 }", "d")
        // a's T wins, so b's y is an unknown-field warning and T's x is missing.
        val resolved = resolveSchemaReferences(document.references) { texts[it.location] }
        assertEquals(
            listOf("d:4:5: unknown field 'y'", "d:4:3: missing field 'x'"),
            resolved.schema!!.validate(document.document!!, "d").map { it.render() },
        )
    }

    @Test
    fun `the path at the cursor follows dotted keys, lists, maps and backticks`() {
        // Offset 6 is the '}' inside m.k's object, with path m, k giving T; offset 15 is inside
        // the object in l's nested list, with path l, null, null also giving T.
        val document = KonEditorDocument("m.k { }\nl = [[{ }]]\n`od", "d")
        assertEquals(listOf("x", "y"), document.complete(6, service).map { it.label })
        assertEquals(listOf("x", "y"), document.complete(15, service).map { it.label })
        // k sits under a map, so there is no field type and the detail is just the dotted path.
        assertEquals("m.k", document.hover(2, service)?.detail)
        // The unterminated "`od" starts at index 20 and is replaced by the first field, which is
        // backticked because "odd key" is not a word.
        val typed = document.complete(document.text.length, service)[0]
        assertEquals(listOf("`odd key`", "20"), listOf(typed.text, "${typed.start}"))
    }

    @Test
    fun `canonical text follows the schema's order and quotes only where needed`() {
        // Schema fields come first in schema order, with m absent, then z and is-word_1 in
        // document order; the string escapes are written back quoted.
        val document = KonEditorDocument("@schema \"s\"\nl = [[{ y = true, x = 1 }]] z = \"a\\\"\\n\" `odd key` = 1 `is-word_1` = 2", "d")
        assertEquals(
            "@schema \"s\"\n\n`odd key` = 1\nl = [[{ x = 1, y = true }]]\nz = \"a\\\"\\n\"\nis-word_1 = 2\n",
            document.canonicalText(service),
        )
    }
}
