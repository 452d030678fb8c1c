/*
 * Implements the server's protocol lifecycle: `phase` moves from STARTING to RUNNING on
 * `initialize` and to SHUT_DOWN on `shutdown`, and never moves back. `initialize` stores the
 * client's preferred markup formats on the shared `documents` object and advertises the server's
 * capabilities. That one object serves as both the text document service and the workspace
 * service. The endpoint built in `createLauncher` calls `requestError` and `acceptsNotification`
 * before it dispatches each incoming message, so the phase gates every call.
 */
package kon.lsp

import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import org.eclipse.lsp4j.CompletionOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer

internal class KonLanguageServer : LanguageServer, LanguageClientAware {
    private enum class Phase { STARTING, RUNNING, SHUT_DOWN }

    private val documents = KonDocuments()
    private var phase = Phase.STARTING

    override fun connect(client: LanguageClient) {
        documents.client = client
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        // Takes the first of markdown or plain text in the client's own order, so
        // ["plaintext","markdown"] yields plain text; any null in the capability chain also yields
        // plain text.
        documents.hoverFormat = params.capabilities?.textDocument?.hover?.contentFormat.markupFormat()
        documents.completionFormat =
            params
                .capabilities
                ?.textDocument
                ?.completion
                ?.completionItem
                ?.documentationFormat
                .markupFormat()
        val capabilities =
            ServerCapabilities().apply {
                // UTF-16 matches how `SourcePositions` counts characters, since Kotlin string
                // indices are UTF-16 code units.
                positionEncoding = PositionEncodingKind.UTF16
                setTextDocumentSync(
                    TextDocumentSyncOptions().apply {
                        openClose = true
                        // With full sync, every change notification carries the whole document
                        // text rather than edits.
                        change = TextDocumentSyncKind.Full
                        setSave(true)
                    },
                )
                setHoverProvider(true)
                // Sets no resolve step and makes "." the only completion trigger character.
                completionProvider =
                    CompletionOptions(
                        false,
                        listOf("."),
                    )
                setDocumentFormattingProvider(true)
            }
        // Once this is set, later requests pass `requestError` and a second `initialize` is
        // rejected.
        phase = Phase.RUNNING
        return CompletableFuture.completedFuture(InitializeResult(capabilities, ServerInfo("KON Language Server")))
    }

    override fun getTextDocumentService(): KonDocuments = documents

    override fun getWorkspaceService(): KonDocuments = documents

    override fun shutdown(): CompletableFuture<Any?> {
        phase = Phase.SHUT_DOWN
        // After this, `requestError` rejects every request with InvalidRequest.
        documents.clear()
        return CompletableFuture.completedFuture(null)
    }

    override fun exit() {
        // Exits with 0 only when `shutdown` came first; an `exit` received in any other phase
        // exits with 1.
        exitProcess(if (phase == Phase.SHUT_DOWN) 0 else 1)
    }

    /**
     * Returns null when the request may be dispatched. Before `initialize`, a "textDocument/hover"
     * request gets ServerNotInitialized, and a repeated "initialize" gets InvalidRequest.
     */
    fun requestError(method: String): ResponseError? = when {
        phase == Phase.SHUT_DOWN ->
            ResponseError(ResponseErrorCode.InvalidRequest, "KON language server has shut down", null)

        phase == Phase.STARTING && method != "initialize" ->
            ResponseError(ResponseErrorCode.ServerNotInitialized, "KON language server has not initialized", null)

        phase == Phase.RUNNING && method == "initialize" ->
            ResponseError(ResponseErrorCode.InvalidRequest, "KON language server is already initialized", null)

        else -> null
    }

    /**
     * Drops notifications that arrive before `initialize` or after `shutdown`, except `exit`, so
     * the client can always stop the process.
     */
    fun acceptsNotification(method: String): Boolean = method == "exit" || phase == Phase.RUNNING
}

// Picks the first markup kind the client supports, falling back to plain text.
private fun List<String>?.markupFormat(): String = this
    ?.firstOrNull { it == MarkupKind.MARKDOWN || it == MarkupKind.PLAINTEXT }
    ?: MarkupKind.PLAINTEXT
