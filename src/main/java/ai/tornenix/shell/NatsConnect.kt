package ai.tornenix.shell

import io.nats.client.AuthHandler
import io.nats.client.Connection
import io.nats.client.ConnectionListener
import io.nats.client.ErrorListener
import io.nats.client.Nats
import io.nats.client.Options
import java.time.Duration

object NatsConnect {
    // TLS is built from the trust anchor plus the client key and chain; `sentinel`
    // is the JWT handed to the server by the auth handler.
    fun options(servers: List<String>, trustPem: String, sentinel: String, name: String, credentials: Credentials, events: (ConnectionEvent) -> Unit = {}): Options {
        // maxReconnects(-1) means reconnects never stop; each attempt waits 1 s plus up to 500 ms
        // of jitter.
        val builder = Options.Builder()
            .servers(servers.toTypedArray())
            .sslContext(Tls.context(trustPem, credentials.key, credentials.chain))
            .authHandler(Sentinel(sentinel))
            .connectionName(name)
            .inboxPrefix("_INBOX_$name")
            .maxReconnects(-1)
            .reconnectWait(Duration.ofSeconds(1))
            .reconnectJitter(Duration.ofMillis(500))
            .connectionTimeout(Duration.ofSeconds(10))
            // Connection state changes are forwarded as ConnectionEvents.
            .connectionListener { _, type ->
                when (type) {
                    ConnectionListener.Events.CONNECTED -> events(ConnectionEvent.Connected)
                    ConnectionListener.Events.RECONNECTED -> events(ConnectionEvent.Reconnected)
                    ConnectionListener.Events.DISCONNECTED -> events(ConnectionEvent.Disconnected)
                    ConnectionListener.Events.CLOSED -> events(ConnectionEvent.Closed)
                    else -> {}
                }
            }
            .errorListener(object : ErrorListener {
                override fun errorOccurred(conn: Connection, error: String) {
                    // Only errors worded as an auth deny become Refused; every other error is
                    // ignored here.
                    if (isRefusal(error)) events(ConnectionEvent.Refused)
                }
            })
        // The credentials token is added only when there is one.
        val token = credentials.token
        if (token != null) builder.token(token.toCharArray())
        return builder.build()
    }

    fun connect(options: Options): Connection = Nats.connect(options)

    // A refusal is an error whose wording is the server's authorization/authentication deny.
    fun isRefusal(message: String?): Boolean =
        message != null && Regex("authorization violation|authentication|not authorized", RegexOption.IGNORE_CASE).containsMatchIn(message)

    /**
     * Offers only the JWT: it reports no ID and signs every nonce with an empty signature.
     */
    private class Sentinel(private val jwt: String) : AuthHandler {
        override fun getID(): CharArray? = null
        override fun sign(nonce: ByteArray?): ByteArray = ByteArray(0)
        override fun getJWT(): CharArray = jwt.toCharArray()
    }
}
