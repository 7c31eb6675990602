// A stand-in for the backend, for this machine only: its HTTP on 127.0.0.1 (the pairing POST, blobs
// and manifests by hash, the claim link of a code) and an HTTPS listener under the stand-in's CA for
// uploads, since the shell sends device.screenshot / device.record uploads over https only.
package tornenix.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import tornenix.protocol.PairingReply
import tornenix.protocol.ProtocolJson

class Web(private val backend: Backend, cert: X509Certificate, key: PrivateKey) : AutoCloseable {
    private val pool = Executors.newFixedThreadPool(4)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", backend.httpPort), 0)
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", backend.httpsPort), 0).apply {
        httpsConfigurator = HttpsConfigurator(NatsServer.context(cert, key))
    }

    init {
        for (server in listOf(http, https)) {
            server.createContext("/") { x -> runCatching { serve(x) }.onFailure { runCatching { send(x, 500, it.message ?: "") } }; x.close() }
            server.executor = pool
            server.start()
        }
    }

    private fun serve(x: HttpExchange) {
        val path = x.requestURI.path
        val name = path.substringAfterLast('/')
        when {
            x.requestMethod == "POST" && path == "/pairing" -> {
                val reply = backend.pair(String(x.requestBody.readBytes(), Charsets.UTF_8))
                x.responseHeaders.add("content-type", "application/json")
                send(x, if (reply.error == null) 200 else 400, ProtocolJson.json.encodeToString(PairingReply.serializer(), reply))
            }
            x.requestMethod == "GET" && (path.startsWith("/blobs/") || path.startsWith("/manifests/")) -> {
                val file = File(backend.workDir, path.split('/')[1]).resolve(name)
                if (!HASH.matches(name) || !file.isFile) return send(x, 404, "not found")
                if (path.startsWith("/manifests/")) x.responseHeaders.add("content-type", "application/json")
                x.sendResponseHeaders(200, file.length())
                x.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            x.requestMethod == "GET" && path.startsWith("/claim/") -> {
                val claim = runCatching { backend.claim(name) }
                send(x, if (claim.isSuccess) 200 else 404, claim.map { "claimed as ${it.deviceId}\n" }.getOrElse { "${it.message}\n" })
            }
            x.requestMethod == "PUT" && path.startsWith("/uploads/") && NAME.matches(name) -> {
                val file = File(backend.workDir, "uploads").apply { mkdirs() }.resolve(name)
                x.requestBody.use { input -> file.outputStream().use { input.copyTo(it) } }
                backend.log("upload $name: ${file.length()} bytes (${x.requestHeaders.getFirst("content-type")}) in $file")
                send(x, 201, "")
            }
            else -> send(x, 404, "not found")
        }
    }

    private fun send(x: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
        pool.shutdownNow()
    }

    private companion object {
        val HASH = Regex("^[0-9a-f]{64}$")
        val NAME = Regex("^[A-Za-z0-9._-]{1,128}$")
    }
}
