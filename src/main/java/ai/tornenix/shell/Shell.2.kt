package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Nats
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Shell(
    private val config: ShellConfig,
    private val platform: Platform
) {
    /**
     * All shell state is touched only from this one thread, so the mutable fields need no locking.
     * Daemon, so it never keeps the JVM alive.
     */
    private val thread = Executors.newSingleThreadExecutor { running ->
        Thread(running, "oopsie-shell").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + thread)
    private val dataDir = config.dataDir ?: defaultDataDir()
    private val store: IdentityStore? = if (config.persistIdentity) IdentityStore(File(dataDir, "identity")) else null
    private val trust = config.tls.trustCaPem()
    private val udp = UdpControllers(platform)
    private var device: DeviceInfo? = null
    private var emergency: EmergencySet? = null
    private var heartbeats: Job? = null

    private var identity: Identity? = null
    private var deviceKnown = CompletableDeferred<DeviceInfo>()
    private var generation = 0
    private var natsConnection: Connection? = null
    private var pageReady = false
    private var refusedSince: Long? = null

    fun capabilitiesChanged() {
        scope.launch { publishDescription() }
    }

    fun stop() {
        // Each step is wrapped so one failure does not skip the remaining cleanup.
        runCatching { platform.sensors?.apply(null) }
        runCatching { udp.close() }
        runCatching { natsConnection?.close() }
        scope.cancel()
        thread.close()
    }

    private suspend fun begin() {
        val claimed = store?.loadClaim()
        // Config overrides the stored claim only when tenant, device and keys are all set.
        device = if (config.tenantId != null && config.deviceId != null && config.trustedKeys != null) {
            DeviceInfo(config.tenantId, config.deviceId, config.trustedKeys)
        } else if (claimed != null) {
            DeviceInfo(claimed.tenantId, claimed.deviceId, claimed.trustedKeys.associate { it.keyId to it.publicKey })
        } else {
            null
        }
        identity = store?.load()
        // In pairing mode, a missing identity or device discards the store and pairs instead of
        // running.
        if (config.pairs && (identity == null || device == null)) {
            store?.discard()
            startPairing(null, deploymentEnrollment())
            return
        }
        if (store != null && identity == null) {
            identity = enroll()
        }
        run()
    }

    private suspend fun run() {
        val device = this.device!!
        deviceKnown.complete(device)
        if (emergency == null) {
            val set = EmergencySet(File(dataDir, "emergency.json"), device.deviceId) { messages ->
                if (pageReady) {
                    postEmergency(messages)
                }
            }
            if (pageReady) {
                postEmergency(set.messages())
            }
            emergency = set
        }
        startSession(connectDevice())
        // Cancels any earlier loop so repeated runs never stack heartbeats.
        heartbeats?.cancel()
        heartbeats = scope.launch {
            while (isActive) {
                // Defaults to 30 s, i.e. 30 * 1000 = 30000 ms.
                delay((config.heartbeatIntervalS ?: 30) * 1000L)
                heartbeat()
            }
        }
        scheduleRenewal()
    }

    // Falls back to the development key and certificate from the TLS config when no identity is enrolled.
    private fun credentials(): Credentials {
        identity?.credentials()?.let { return it }
        val key = Pem.privateKey(config.tls.developmentKeyPem()!!)
        val list = Pem.certificates(config.tls.developmentCertPem()!!)
        return Credentials(key, list, config.token)
    }

    private suspend fun open(credentials: Credentials): Connection {
        // Each connection attempt gets its own generation, passed along with its events.
        val generation = ++this.generation
        val options = NatsConnect.options(
            config.servers,
            trust,
            config.sentinel,
            device!!.deviceId,
            credentials
        ) { event ->
            scope.launch { connectionEvent(generation, event) }
        }
        // Nats.connect blocks, so it runs off the single shell thread.
        return withContext(Dispatchers.IO) { Nats.connect(options) }
    }

    private suspend fun connectDevice(): Connection {
        val backoff = Backoff(1000L, 30000L)
        var info = device
        while (true) {
            try {
                val connection = open(credentials())
                refusedSince = null
                return connection
            } catch (e: Exception) {
                if (NatsConnect.isRefusal(e.message)) {
                    // Keeps the time of the first refusal in a run; a successful connect resets
                    // it.
                    refusedSince = refusedSince ?: System.currentTimeMillis()
                } else if (!config.pairs) {
                    platform.log("connecting failed: ${e.message}")
                }
                delay(backoff.next())
                // Identity check: if the device was replaced during the backoff delay, abort
                // rather than keep connecting for the old one.
                if (device !== info) {
                    throw IllegalStateException("the device changed while connecting")
                }
                info = device
            }
        }
    }
}
