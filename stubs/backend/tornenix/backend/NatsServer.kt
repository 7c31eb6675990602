// A stand-in for the backend, for this machine only: Debian's nats-server run as a child process on
// 127.0.0.1, with TLS and client verification under the stand-in's CA, JetStream on and no
// authorization block (so no nonce is sent and a device's sentinel is never looked at).
package tornenix.backend

import io.nats.client.Connection
import io.nats.client.Nats
import io.nats.client.Options
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class NatsServer(private val dir: File, val port: Int, serverCert: X509Certificate, serverKey: PrivateKey) : AutoCloseable {
    private val process: Process

    init {
        dir.mkdirs()
        File(dir, "ca.pem").writeText(Ca.CERT_PEM)
        File(dir, "server.pem").writeText(Ca.pem(serverCert) + Ca.CERT_PEM)
        File(dir, "server.key").writeText(Ca.pem("PRIVATE KEY", serverKey.encoded))
        val conf = File(dir, "nats.conf")
        conf.writeText(
            """
            listen: "127.0.0.1:$port"
            tls {
              cert_file: "${File(dir, "server.pem").absolutePath}"
              key_file: "${File(dir, "server.key").absolutePath}"
              ca_file: "${File(dir, "ca.pem").absolutePath}"
              verify: true
              timeout: 5
            }
            jetstream {
              store_dir: "${File(dir, "jetstream").absolutePath}"
            }
            """.trimIndent() + "\n",
        )
        process = ProcessBuilder("/usr/sbin/nats-server", "-c", conf.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "nats.log"))
            .start()
    }

    /** A client connection as [name], presenting [cert] and [key]; waits up to 15 s for the server to listen. */
    fun connect(name: String, cert: X509Certificate, key: PrivateKey): Connection {
        val options = Options.Builder()
            .server("tls://127.0.0.1:$port")
            .sslContext(context(cert, key))
            .connectionName(name)
            .maxReconnects(-1)
            .build()
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            try {
                return Nats.connect(options)
            } catch (e: Exception) {
                if (!process.isAlive) error("nats-server stopped: " + File(dir, "nats.log").readText().takeLast(800))
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(200)
            }
        }
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        /** TLS that trusts the stand-in's CA and presents [cert] (used for clients and the HTTPS listener alike). */
        fun context(cert: X509Certificate, key: PrivateKey): SSLContext {
            val keys = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("me", key, CharArray(0), arrayOf(cert, Ca.cert))
            }
            val trust = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("ca", Ca.cert)
            }
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            return SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
        }

    }
}
