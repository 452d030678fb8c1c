/*
 * Tests a KON language server by calling its text document service directly, with a proxy client
 * that records each diagnostics publication in a list. Most tests call start(), then open or
 * change documents under a temporary directory and compare the newest publication for that URI.
 * Schema files are written to disk or opened as buffers to show how the server finds, prefers and
 * reloads them. One test wires the server to a real client over piped streams to check the order
 * of initialize and shutdown.
 */
package kon.lsp

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ServerTest {
    /**
     * A fresh directory per test, so a sibling schema.kon written by one test cannot reach
     * another.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Appended in arrival order; diagnostics() reads only the newest entry for a URI, so earlier
     * publications are never asserted.
     */
    private val published = mutableListOf<PublishDiagnosticsParams>()
    /**
     * Every client call returns null; only publishDiagnostics leaves a trace.
     */
    private val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LanguageClient::class.java)) { _, method, args ->
        if (method.name == "publishDiagnostics") published += args[0] as PublishDiagnosticsParams
        null
    } as LanguageClient
    /**
     * The lifecycle test reconnects the server to a launcher proxy, but the client launcher there
     * wraps this same proxy, so publications still reach the list.
     */
    private val server = KonLanguageServer().apply { connect(client) }
    private val documents get() = server.textDocumentService

    private fun start(capabilities: ClientCapabilities = ClientCapabilities()) =
        server.initialize(InitializeParams().apply { this.capabilities = capabilities }).get()

    private fun uri(name: String) = dir.resolve(name).toUri().toString()

    private fun open(name: String, text: String) = documents.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri(name), "kon", 1, text)))

    private fun change(name: String, version: Int, text: String) = documents.didChange(
        DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri(name), version), listOf(TextDocumentContentChangeEvent(text))),
    )

    /**
     * last throws if nothing was published for the URI. Text up to and including the first colon
     * is dropped, so each entry reads as the code, a space, then the message after that colon.
     */
    private fun diagnostics(name: String) = published.last { it.uri == uri(name) }.diagnostics.map { "${it.code.left} " + it.message.substringAfter(':') }

    private fun write(name: String, text: String) = Files.writeString(dir.resolve(name), text)

    /**
     * Yields null both when the server returns no hover and when contents are not markup.
     */
    private fun hover(name: String, line: Int, character: Int) =
        documents.hover(HoverParams(TextDocumentIdentifier(uri(name)), Position(line, character))).get()?.contents?.right?.value

    /**
     * Takes the plain-list form of the result; a CompletionList answer would give null here.
     */
    private fun complete(name: String, line: Int, character: Int) =
        documents.completion(CompletionParams(TextDocumentIdentifier(uri(name)), Position(line, character))).get().left

    /**
     * Tab size 2 with spaces.
     */
    private fun format(name: String) =
        documents.formatting(DocumentFormattingParams(TextDocumentIdentifier(uri(name)), FormattingOptions(2, true))).get()

    /**
     * A one-field schema with root S whose field name has the given type; tests pass it to swap
     * the schema's meaning.
     */
    private fun single(type: String) = "root = \"S\"\ntypes { S { fields { name { type = \"$type\" } } } }"

    /**
     * Shared schema: name is a required String, tags a list of String, limits a map of Int, and
     * server an object whose host is required. The two doc strings reappear in hover and
     * completion results.
     */
    private val schema = """
        root = "S"
        types {
          S { fields { name { type = "String", doc = "Shown in logs." }, port { type = "Int", optional = true }
            tags { type = "[String]", optional = true }, limits { type = "{Int}", optional = true }
            server { type = "Server", optional = true } } }
          Server { doc = "Where it listens.", fields { host { type = "String" } } }
        }
    """.trimIndent()

    @Test
    fun `lifecycle over the launcher`() {
        // toServer carries client writes to the server; fromServer carries the reverse.
        val toServer = PipedOutputStream()
        val fromServer = PipedOutputStream()
        val launcher = createLauncher(server, PipedInputStream(toServer), fromServer)
        // Publications now travel over the pipe to the client launcher instead of going straight
        // to the proxy.
        server.connect(launcher.remoteProxy)
        launcher.startListening()
        val remote = LSPLauncher.createClientLauncher(client, PipedInputStream(fromServer), toServer).also { it.startListening() }.remoteProxy
        // get() wraps the JSON-RPC error in ExecutionException; this unwraps it to the numeric
        // error code.
        fun code(request: () -> Any?) =
            (assertThrows<ExecutionException> { request() }.cause as ResponseErrorException).responseError.code
        assertEquals(ResponseErrorCode.ServerNotInitialized.value, code { remote.shutdown().get() })
        // Before initialize this open publishes nothing; the check after shutdown shows only
        // late.kon in the list.
        remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri("early.kon"), "kon", 1, "a =")))
        val result = remote.initialize(InitializeParams()).get()
        assertEquals("KON Language Server", result.serverInfo.name)
        assertEquals(ResponseErrorCode.InvalidRequest.value, code { remote.initialize(InitializeParams()).get() })
        remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri("late.kon"), "kon", 1, "a =")))
        // Waiting for the shutdown reply lets the late.kon publication arrive before the list is
        // checked.
        remote.shutdown().get()
        assertEquals(listOf(uri("late.kon")), published.map { it.uri })
        assertEquals(ResponseErrorCode.InvalidRequest.value, code { remote.shutdown().get() })
    }

    @Test
    fun `diagnostics follow open, change and close`() {
        start()
        open("a.kon", "name = \"a\"\nport = = 3\n")
        assertEquals(listOf("E_SYNTAX 2:8: expected value, found '='"), diagnostics("a.kon"))
        change("a.kon", 2, "a.b = 1\na.b = 2\n")
        assertEquals(listOf("E_DUPLICATE_KEY 2:3: duplicate key 'b'"), diagnostics("a.kon"))
        // The document version sent with didChange is echoed in the publication.
        assertEquals(2, published.last().version)
        // Only the result for version 3 is asserted.
        change("a.kon", 2, "@schema 1\n")
        change("a.kon", 3, "@schema \"\"\n")
        assertEquals(listOf("E_SCHEMA_REFERENCE 1:1: @schema needs a non-empty string"), diagnostics("a.kon"))
        // Closing publishes an empty list, clearing the editor's markers.
        documents.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri("a.kon"))))
        assertEquals(emptyList<String>(), diagnostics("a.kon"))
    }

    @Test
    fun `a sibling schema kon validates the document`() {
        start()
        write("schema.kon", schema)
        // No @schema line: the schema is found as schema.kon beside the document. Positions mark
        // values, e.g. 3:9 is the 1 inside [1], and 4:21 is "x" in limits.
        open("doc.kon", "name = 3\nport = 1.5\ntags = [1]\nlimits { a = 1, b = \"x\" }\nserver {}\nbogus = 1\n")
        assertEquals(
            listOf(
                "E_TYPE 1:8: expected String, found Number", "E_TYPE 2:8: expected Int, found Number",
                "E_TYPE 3:9: expected String, found Number", "E_TYPE 4:21: expected Int, found String",
                "E_MISSING_FIELD 5:8: missing field 'host'", "E_UNKNOWN_FIELD 6:1: unknown field 'bogus'",
            ),
            diagnostics("doc.kon"),
        )
        // The unknown field 'bogus' is the last entry and is only a warning.
        assertEquals(DiagnosticSeverity.Warning, published.last().diagnostics.last().severity)
        // The schema on disk becomes invalid; after the next change the document has no
        // diagnostics at all.
        write("schema.kon", single("[Nope]"))
        change("doc.kon", 2, "name = 3\n")
        assertEquals(emptyList<String>(), diagnostics("doc.kon"))
    }

    @Test
    fun `schema references resolve, combine and fail at the reference`() {
        start()
        write("service.schema.kon", schema)
        write("extra.schema.kon", single("Bool").replace("name", "extra").replace("S", "E"))
        write("bad.schema.kon", "root = \"Nope\"\ntypes {}")
        val absolute = dir.resolve("extra.schema.kon").toString()
        // A relative and an absolute reference combine, so both name and extra are known fields;
        // only extra's Bool type fails.
        open("doc.kon", "@schema \"./service.schema.kon\"\n@schema \"$absolute\"\nname = \"n\"\nextra = 1\n")
        assertEquals(listOf("E_TYPE 4:9: expected Bool, found Number"), diagnostics("doc.kon"))
        // Each failing reference is reported at column 1 of its @schema line, and with no schema
        // loaded name = 1 raises no type error.
        change("doc.kon", 2, "@schema \"missing.kon\"\n@schema \"https://example.org/s.kon\"\n@schema \"bad.schema.kon\"\nname = 1\n")
        assertEquals(
            listOf(
                "E_SCHEMA_REFERENCE 1:1: cannot read schema missing.kon",
                "E_SCHEMA_REFERENCE 2:1: HTTPS schema loading is disabled",
                "E_SCHEMA_REFERENCE 3:1: invalid schema bad.schema.kon: unknown type 'Nope'",
            ),
            diagnostics("doc.kon"),
        )
    }

    @Test
    fun `definition files and schema roots are checked against the schema language`() {
        start()
        // Files ending in .schema.kon are validated against the schema language itself.
        open("x.schema.kon", "root = \"A\"\ntypes { A { fields { f { type = 3 } }, bogus = 1 } }")
        assertEquals(
            listOf("E_TYPE 2:33: expected String, found Number", "E_UNKNOWN_FIELD 2:40: unknown field 'bogus'"),
            diagnostics("x.schema.kon"),
        )
        // A plain .kon whose content is a schema is checked too; the undefined type "B" is
        // reported at its quote, 2:33.
        open("own.kon", "root = \"A\"\ntypes { A { fields { g { type = \"B\" } } } }")
        assertEquals(listOf("E_SCHEMA 2:33: unknown type 'B'"), diagnostics("own.kon"))
    }

    @Test
    fun `an open schema wins over the disk and republishes its dependents`() {
        start()
        write("schema.kon", schema)
        open("doc.kon", "name = 1\n")
        // other.kon depends on another schema, so it is never republished below.
        open("other.kon", "@schema \"elsewhere.schema.kon\"\n")
        // The open buffer overrides the String type on disk, so name = 1 becomes valid.
        open("schema.kon", single("Int"))
        assertEquals(emptyList<String>(), diagnostics("doc.kon"))
        change("schema.kon", 2, single("Bool"))
        assertEquals(listOf("E_TYPE 1:8: expected Bool, found Number"), diagnostics("doc.kon"))
        // Closing the buffer falls back to the disk copy, restoring the String error.
        documents.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri("schema.kon"))))
        assertEquals(listOf("E_TYPE 1:8: expected String, found Number"), diagnostics("doc.kon"))
        write("schema.kon", single("Int"))
        published.clear()
        documents.didSave(DidSaveTextDocumentParams(TextDocumentIdentifier(uri("schema.kon"))))
        documents.didChangeWatchedFiles(DidChangeWatchedFilesParams(listOf(FileEvent(uri("schema.kon"), FileChangeType.Changed))))
        // Both the save and the watched-file event republish doc.kon, and only doc.kon.
        assertEquals(listOf(uri("doc.kon"), uri("doc.kon")), published.map { it.uri })
        assertEquals(emptyList<String>(), diagnostics("doc.kon"))
    }

    @Test
    fun `hover shows the key path, type and doc`() {
        // Declares markdown hover support.
        start(ClientCapabilities().apply { textDocument = TextDocumentClientCapabilities().apply { hover = HoverCapabilities(listOf("markdown"), false) } })
        write("schema.kon", schema)
        open("doc.kon", "name = \"x\"\nserver.host = \"h\"\n")
        assertEquals("```kon\nname: String\n```\n\nShown in logs.", hover("doc.kon", 0, 1))
        // Hovering the server segment of server.host describes the Server type.
        assertEquals("```kon\nserver: Server\n```\n\nWhere it listens.", hover("doc.kon", 1, 2))
        // Inside a value no hover is returned.
        assertNull(hover("doc.kon", 0, 8))
        open("x.schema.kon", "root = \"A\"")
        // Keys of a schema file are described by the schema language.
        assertEquals("```kon\nroot: String\n```\n\nThe type a document must match.", hover("x.schema.kon", 0, 0))
    }

    @Test
    fun `completion offers the fields of the object type at the cursor`() {
        start()
        write("schema.kon", schema)
        open("doc.kon", "na\nserver.\n")
        val top = complete("doc.kon", 0, 2)
        // The prefix "na" does not filter: all five fields come back in schema order.
        assertEquals(listOf("name", "port", "tags", "limits", "server"), top.map { it.textEdit.left.newText })
        // name is a plain field; server, an object type, is a class.
        assertEquals(listOf(CompletionItemKind.Field, CompletionItemKind.Class), listOf(top[0].kind, top[4].kind))
        assertEquals(listOf("String", "Shown in logs."), listOf(top[0].detail, top[0].documentation.right.value))
        assertEquals(listOf("host"), complete("doc.kon", 1, 7).map { it.label })
        change("doc.kon", 2, "port = 1\nname = \"x")
        // No completion after "port = " or inside the unterminated string.
        assertEquals(emptyList<CompletionItem>(), complete("doc.kon", 0, 7) + complete("doc.kon", 1, 9))
    }

    @Test
    fun `formatting replaces a valid document with its canonical text`() {
        start()
        write("schema.kon", schema)
        open("doc.kon", "tags=[\"a\"] server.host=\"h\" extra=1 name=\"n\"")
        val canonical = "name = \"n\"\ntags = [\"a\"]\nserver {\n  host = \"h\"\n}\nextra = 1\n"
        // One edit spans the whole 43-character line: fields follow schema order, the unknown
        // extra goes last, and server.host becomes a two-space indented block.
        assertEquals(listOf(TextEdit(Range(Position(0, 0), Position(0, 43)), canonical)), format("doc.kon"))
        // Canonical text, a type error and a syntax error each give no edits.
        for ((version, text) in listOf(2 to canonical, 3 to "name=1", 4 to "name=")) {
            change("doc.kon", version, text)
            assertEquals(emptyList<TextEdit>(), format("doc.kon"))
        }
    }
}
