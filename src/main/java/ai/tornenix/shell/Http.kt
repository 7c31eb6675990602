package ai.tornenix.shell

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The shell's HTTP requests on [HttpURLConnection]: a JSON POST, a PUT of raw bytes and the streaming,
 * hash-checked blob download, each through [Http.proxy] when one is set.
 */
object Http {

    /** The proxy requests go through, or null to connect directly. */
    @Volatile var proxy: HttpProxy? = null

    /**
     * A connection to [url], through the proxy the host calls for when one is set; a direct one otherwise.
     */
    internal fun open(url: String): HttpURLConnection {
        val target = URL(url)
        // When a proxy is set, forHost picks, per host, either the HTTP proxy or Proxy.NO_PROXY.
        // The result is null only when no proxy is set at all.
        val proxied = proxy?.let { target.openConnection(it.forHost(target.host)) }
        return (proxied ?: target.openConnection()) as HttpURLConnection
    }

    /**
     * POST a JSON body; returns the status and the response (or error) body, empty when there is none.
     */
    suspend fun postJson(url: String, body: String, timeoutMs: Int = 15_000): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val connection = open(url)
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.doOutput = true
                connection.setRequestProperty("content-type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val status = connection.responseCode
                // On a status of 400 or more, inputStream throws, so the body comes from
                // errorStream. That may be null, which yields "".
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.use { String(it.readBytes()) } ?: ""
                status to text
            } finally {
                connection.disconnect()
            }
        }

    /** PUT [bytes] to [url] with [headers]; returns the status. The response body is read and dropped, and a
     *  failure reading it is ignored. */
    suspend fun put(url: String, headers: Map<String, String>, bytes: ByteArray, timeoutMs: Int = 30_000): Int =
        withContext(Dispatchers.IO) {
            val connection = open(url)
            try {
                connection.requestMethod = "PUT"
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.doOutput = true
                // This fixes the Content-Length to bytes.size and streams without buffering.
                // Writing any other number of bytes fails.
                connection.setFixedLengthStreamingMode(bytes.size)
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                connection.outputStream.use { it.write(bytes) }
                val status = connection.responseCode
                // The status is already known, so a failure while draining the body does not
                // change the result.
                runCatching { (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } }
                status
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Stream a blob from [url] to [target], hashing as it goes.
     *
     * The bytes go to a `.part` file beside [target] and are moved over it only when they hash to [sha256];
     * the part file is deleted whatever happens. The stream may be no longer than [room] allows (given the
     * declared Content-Length, or null when there is none) nor longer than its Content-Length; past either it
     * fails with [StreamTooLong]. Every read is reported to [rate].
     *
     * Returns the number of bytes received.
     */
    fun download(
        url: String,
        target: File,
        sha256: String,
        rate: DownloadRate,
        room: (declared: Long?) -> Long = { Long.MAX_VALUE },
    ): Long {
        val connection = open(url)
        // The thread id keeps concurrent downloads of the same target from writing into one part
        // file.
        val staging = File(target.parentFile, "${target.name}.${Thread.currentThread().id}.part")
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // Reading responseCode sends the request, so the timeouts must be set before it. Any
            // status but 200 fails, including 206.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // contentLengthLong is -1 when the header is absent or unparsable.
            val declared = connection.contentLengthLong.takeIf { it >= 0 }
            // With declared 1000 and room 800, the limit is 800. With no Content-Length and the
            // default room, there is no limit.
            val limit = minOf(room(declared), declared ?: Long.MAX_VALUE)
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            val download = rate.start()
            try {
                connection.inputStream.use { input ->
                    staging.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The rate is told before the limit check, so the read that overflows
                            // is still counted.
                            download.received(read)
                            received += read
                            // The check comes before the write, so the part file never holds more
                            // than limit bytes. The flag is true only when the stream outgrew its
                            // Content-Length.
                            if (received > limit) throw StreamTooLong("blob $sha256: ${
                                if (declared != null && received > declared) "the stream outgrew its Content-Length ($declared)"
                                else "more than the $limit bytes there is room for"
                            }", declared != null && received > declared)
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                // The rate is ended even when the read fails.
                download.ended()
            }
            // Lowercase hex, so sha256 matches only in lowercase.
            digest.digest().joinToString("") { "%02x".format(it) }.let {
                if (it != sha256) throw IOException("blob $sha256: the bytes hash to $it")
            }
            // The atomic move works because the part file lives in the target's own directory.
            Files.move(staging.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return received
        } finally {
            // After a successful move this finds no file. On any failure it removes the partial
            // bytes.
            staging.delete()
            connection.disconnect()
        }
    }
}
