/*
 * Runs the server over standard input and output. `main` builds the launcher, gives the server the
 * client proxy, and blocks until listening ends. `createLauncher` replaces the builder's endpoint
 * so that each request or notification is checked against the server's phase first. A rejected
 * request is answered with an error straight away and never reaches the server.
 */
package kon.lsp

import java.io.InputStream
import java.io.OutputStream
import kotlin.system.exitProcess
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageClient

fun main() {
    val server = KonLanguageServer()
    val launcher = createLauncher(server, System.`in`, System.out)
    // Connects before listening starts, so the client is already set when the first message
    // arrives.
    server.connect(launcher.remoteProxy)
    // Blocks until the listener stops, which happens when the input stream ends.
    launcher.startListening().get()

    // Reached only when input ends; an `exit` notification leaves earlier through `exitProcess` in
    // the server.
    exitProcess(0)
}

internal fun createLauncher(
    server: KonLanguageServer,
    input: InputStream,
    output: OutputStream,
): Launcher<LanguageClient> = object : Launcher.Builder<LanguageClient>() {
    override fun createRemoteEndpoint(messageJsonHandler: MessageJsonHandler): RemoteEndpoint {
        // The same consumer carries normal replies and the early error responses written below.
        val outputConsumer = StreamMessageConsumer(output, messageJsonHandler)
        val localEndpoint = ServiceEndpoints.toEndpoint(localServices)
        // Rejects requests and drops notifications that the server's lifecycle phase does not allow.
        return object : RemoteEndpoint(outputConsumer, localEndpoint) {
            override fun handleRequest(message: RequestMessage) {
                val error = server.requestError(message.method)
                if (error == null) {
                    super.handleRequest(message)
                } else {
                    // The error response copies the request's id, so the client can match it to
                    // the call.
                    outputConsumer.consume(createErrorResponseMessage(message, error))
                }
            }

            override fun handleNotification(message: NotificationMessage) {
                if (server.acceptsNotification(message.method)) super.handleNotification(message)
            }
        }.also {
            // Makes the endpoint the handler's method provider, so incoming responses can be
            // matched to the methods of their requests.
            messageJsonHandler.methodProvider = it
            it.setJsonHandler(messageJsonHandler)
        }
    }
}
    .setLocalService(server)
    .setRemoteInterface(LanguageClient::class.java)
    .setInput(input)
    .setOutput(output)
    .create()
