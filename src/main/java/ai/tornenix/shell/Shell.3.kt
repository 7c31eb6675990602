package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Dispatcher
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tornenix.protocol.PlayerApiCommonConnection
import tornenix.protocol.PlayerApiHostConnection

class Shell(
    internal val platform: Platform,
    private val scope: CoroutineScope,
    private val store: IdentityStore?,
) {
    // --- state ---

    private var device: DeviceInfo? = null
    private var identity: Identity? = null
    private var connectedSince: Long? = null
    private var refusedSince: Long? = null
    private var control: Dispatcher? = null
    private var receipts: Dispatcher? = null
    private var emergency: EmergencySet? = null
    private var emergencyWatch: EmergencyWatch? = null
    private var nc: Connection? = null
    private var rpc: RpcResponder? = null
    private var watch: StateWatch? = null
    private val latencyMs = AtomicReference<Double?>(null)

    internal fun onConnectionEvent(e: ConnectionEvent) {
        when (e) {
            ConnectionEvent.Reconnected -> {
                // Reconnecting ends any run of refusals, so the next refusal starts a new count.
                refusedSince = null
                connectedSince = System.currentTimeMillis()
                heartbeat()
                publishDescription()
                hostEvent(PlayerApiHostConnection(PlayerApiCommonConnection.Online))
                watch?.reconnected()
                emergencyWatch?.reconnected()
                platform.connectionChanged(true)
                scope.launch { sendSettingsEvents() }
                scope.launch { sendErrors() }
            }
            ConnectionEvent.Disconnected -> {
                // Clear the last measured latency so no value from the lost connection is
                // reported.
                latencyMs.set(null)
                hostEvent(PlayerApiHostConnection(PlayerApiCommonConnection.Offline))
                platform.connectionChanged(false)
            }
            ConnectionEvent.Refused -> {
                // Keep the time of the first refusal in a row.
                refusedSince = refusedSince ?: System.currentTimeMillis()
            }
        }
    }

    private fun startSession(conn: Connection) {
        // device must be set before a session starts.
        val d = device!!
        // This must be the connection the dispatchers below come from, since endSession closes
        // them through it.
        nc = conn
        latencyMs.set(null)

        // Control commands. Messages arrive on the client's dispatch threads, so each
        // one is handed to the scope.
        control = conn.createDispatcher { msg ->
            scope.launch { handleControl(conn, msg) }
        }.apply { subscribe("ctl.dev.${d.deviceId}") }

        receipts = conn.createDispatcher { msg ->
            scope.launch { handleReceipt(msg) }
        }.apply { subscribe("dev.${d.deviceId}.plays.receipt") }

        watch = StateWatch(conn, d.deviceId) { v ->
            scope.launch { handleState(v) }
        }.also { it.start(scope) }

        // Emergency watching starts only when an emergency set is present.
        emergencyWatch = emergency?.let { es ->
            EmergencyWatch(conn, d.deviceId, es, scope, platform::emergencyChanged).also { it.start() }
        }

        rpcFor(d).attach(conn)

        heartbeat()
        publishDescription()
        hostEvent(PlayerApiHostConnection(PlayerApiCommonConnection.Online))
        platform.connectionChanged(true)
        connectedSince = System.currentTimeMillis()

        scope.launch { sendSettingsEvents() }
        scope.launch { sendErrors() }
    }

    private fun endSession() {
        rpc?.detach()
        watch?.stop()
        watch = null
        emergencyWatch?.stop()
        emergencyWatch = null
        // A failure while closing one dispatcher is swallowed so the rest of the teardown still
        // runs.
        control?.let { runCatching { nc?.closeDispatcher(it) } }
        control = null
        receipts?.let { runCatching { nc?.closeDispatcher(it) } }
        receipts = null
    }

    /** First connect: generate a key, ask for a certificate, save it. Retried with backoff. */
    private suspend fun enroll(): Identity {
        val d = device!!
        // Waits start at 5 s and never go above 300 s.
        val backoff = Backoff(5000L, 300000L)
        while (true) {
            // Each attempt makes a fresh key; the millisecond time keeps names apart between
            // attempts, and the catch deletes a failed attempt's key.
            val key = platform.keys.create("device-${System.currentTimeMillis()}")
            try {
                val conn = open(credentials())
                try {
                    val id = requestIdentity(conn, "evt.dev.${d.deviceId}.identity.csr", d.deviceId, key)
                    // Enrollment needs a store; store is nullable in the constructor.
                    store!!.save(id)
                    return id
                } finally {
                    // Closing can block, so it runs on the IO dispatcher; the finally closes this
                    // connection whether or not the certificate request succeeded.
                    withContext(Dispatchers.IO) { conn.close() }
                }
            } catch (e: Exception) {
                // The key just created goes.
                platform.keys.delete(key.name)
                platform.log("asking for a certificate failed: ${e.message}")
                delay(backoff.next())
            }
        }
    }
}
