/*
 * Tracks the documents the client has open, keyed by URI, and answers hover, completion and
 * formatting from each document's snapshot and its resolved schema association. Opening, editing,
 * saving or closing a document republishes diagnostics for that document and for every open
 * document whose schema paths include its file path. Each document caches its association; publish
 * clears it first, so every publish resolves the schema again, while the request handlers reuse
 * the cached value. `client` must be assigned before any notification arrives, because `publish`
 * and `didClose` use it.
 */
package kon.lsp

import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.Severity
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** Server-to-client document publication and open-document operations. */
class KonDocuments : TextDocumentService, WorkspaceService {
    lateinit var client: LanguageClient

    /**
     * With MARKDOWN, hover detail is wrapped in a kon code block; any other value sends it as
     * given.
     */
    var hoverFormat = MarkupKind.PLAINTEXT
    var completionFormat = MarkupKind.PLAINTEXT

    override fun didOpen(params: DidOpenTextDocumentParams) {
        val item = params.textDocument
        open[item.uri] = OpenDocument(item.uri, item.text, item.version)
        refresh(item.uri)
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        val item = params.textDocument
        // Changes are dropped for unopened documents, for a missing version, and for versions not
        // newer than the stored one, so stale or repeated events are ignored.
        val current = open[item.uri] ?: return
        val version = item.version ?: return
        if (version <= current.version) return
        // Only the last content change is kept, and its text is taken as the whole new document;
        // an empty change list leaves the document as it was.
        open[item.uri] = OpenDocument(item.uri, (params.contentChanges.lastOrNull() ?: return).text, version)
        refresh(item.uri)
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        val uri = params.textDocument.uri
        // Closing an unopened URI does nothing. Otherwise the document's diagnostics are cleared,
        // and open documents that use this file as a schema are republished.
        open.remove(uri) ?: return
        client.publishDiagnostics(PublishDiagnosticsParams(uri, emptyList()))
        refresh(uri)
    }
    override fun didSave(params: DidSaveTextDocumentParams) = refresh(params.textDocument.uri)
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = Unit

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
        // Watched-file URIs that are not file URIs are dropped before matching against schema
        // paths.
        val changed = params.changes.mapNotNull { filePath(it.uri) }.toSet()
        open.values.forEach { if (it.schemaPaths.any(changed::contains)) publish(it) }
    }

    override fun hover(params: HoverParams): CompletableFuture<Hover?> {
        val document = open[params.textDocument.uri] ?: return CompletableFuture.completedFuture(null)
        val offset = document.positions.offset(params.position) ?: return CompletableFuture.completedFuture(null)
        val hover = document.snapshot.hover(offset, association(document).schema)
            ?: return CompletableFuture.completedFuture(null)
        // For example, detail "a: Int" with documentation "Count" becomes the fenced detail, a
        // blank line, then "Count"; a null part is left out.
        val detail = hover.detail?.let { if (hoverFormat == MarkupKind.MARKDOWN) "```kon\n$it\n```" else it }
        val contents = MarkupContent(hoverFormat, listOfNotNull(detail, hover.documentation).joinToString("\n\n"))
        return CompletableFuture.completedFuture(
            Hover(contents, document.positions.range(hover.start, hover.end))
        )
    }

    override fun completion(params: CompletionParams): CompletableFuture<Either<List<CompletionItem>, CompletionList>> {
        val document = open[params.textDocument.uri]
        val offset = document?.positions?.offset(params.position)
        val schema = document?.let(::association)?.schema
        val items = if (document == null || offset == null || schema == null) {
            emptyList()
        } else {
            document.snapshot.complete(offset, schema).map { hint ->
                CompletionItem(hint.label).apply {
                    kind = if (hint.isType) CompletionItemKind.Class else CompletionItemKind.Field
                    detail = hint.detail
                    hint.documentation?.let { setDocumentation(MarkupContent(completionFormat, it)) }
                    val range = document.positions.range(hint.start, hint.end)
                    // Filter on the label while the typed prefix matches it, otherwise on the inserted text.
                    val typed = document.snapshot.text.substring(hint.start, offset).trimStart('`')
                    filterText = if (hint.label.startsWith(typed, ignoreCase = true)) hint.label else hint.text
                    textEdit = Either.forLeft(TextEdit(range, hint.text))
                }
            }
        }
        return CompletableFuture.completedFuture(Either.forLeft(items))
    }

    /**
     * Formatting replaces the document with its canonical text. Documents with
     * error-severity schema diagnostics are left unchanged; warnings do not stop formatting.
     */
    override fun formatting(params: DocumentFormattingParams): CompletableFuture<List<TextEdit>> {
        val document = open[params.textDocument.uri] ?: return CompletableFuture.completedFuture(emptyList())
        val association = association(document)
        // Only ERROR-severity schema diagnostics block formatting; parse diagnostics are not
        // checked here.
        if (association.diagnostics.any { it.severity == Severity.ERROR }) {
            return CompletableFuture.completedFuture(emptyList())
        }
        val canonical = document.snapshot.canonicalText(association.schema)
        val text = document.snapshot.text
        // A null canonical text or one equal to the current text yields no edits, so an unchanged
        // document is not rewritten.
        val edits = if (canonical == null || canonical == text) {
            emptyList()
        } else {
            // One edit spanning offset 0 to the text length replaces the whole document.
            listOf(TextEdit(document.positions.range(0, text.length), canonical))
        }
        return CompletableFuture.completedFuture(edits)
    }

    /** Documents currently open in the client, by URI. */
    private val open = mutableMapOf<String, OpenDocument>()

    /**
     * The lookup gives the text of an open document whose path matches, or null when none matches.
     */
    private val schemas = DocumentSchemas { path -> open.values.firstOrNull { it.path == path }?.snapshot?.text }

    fun clear() = open.clear()

    /**
     * The association is resolved once and stored on the document, so later requests reuse it
     * until publish clears it.
     */
    private fun association(document: OpenDocument) =
        document.association ?: schemas.resolve(document).also { document.association = it }

    private fun refresh(uri: String) {
        val changed = filePath(uri)
        open.values.forEach {
            // A document is republished when it is the one that changed, or when the changed file
            // path is among its schema paths.
            if (it.uri == uri || (changed != null && changed in it.schemaPaths)) publish(it)
        }
    }

    private fun publish(document: OpenDocument) {
        // The cached association is cleared so the schema is resolved again from the current text.
        document.association = null
        val parsed = document.snapshot.parsed
        val schemaDiagnostics = association(document).diagnostics
        // Parse and schema diagnostics are merged and de-duplicated before conversion, and are
        // tagged with the document version.
        client.publishDiagnostics(PublishDiagnosticsParams(
            document.uri,
            (parsed.diagnostics + schemaDiagnostics).distinct().map { diagnostic(document, it) },
            document.version
        ))
    }

    /**
     * ERROR maps to Error and every other severity maps to Warning; the source is "KON" and the
     * code is the diagnostic code's name.
     */
    private fun diagnostic(document: OpenDocument, diagnostic: KonDiagnostic) = Diagnostic(
        document.positions.diagnosticRange(diagnostic.span),
        diagnostic.render(),
        if (diagnostic.severity == Severity.ERROR) DiagnosticSeverity.Error else DiagnosticSeverity.Warning,
        "KON", diagnostic.code.name
    )
}

/**
 * Only file-scheme URIs become paths, normalized to remove "." and ".." segments; a malformed URI,
 * or one that Path.of rejects with IllegalArgumentException, gives null.
 */
fun filePath(uri: String): Path? = try {
    URI.create(uri).takeIf { it.scheme.equals("file", ignoreCase = true) }?.let(Path::of)?.normalize()
} catch (_: IllegalArgumentException) {
    null
}
