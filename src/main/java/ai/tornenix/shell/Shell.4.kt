package ai.tornenix.shell

import io.nats.client.Connection
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import tornenix.protocol.DeviceState
import tornenix.protocol.ShellPageEmergencyReport

class Shell(
    private val config: ShellConfig,
    internal val platform: Platform,
) {
    companion object

    /**
     * SupervisorJob keeps one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dataDir = File(config.dataDir)
    private val store = platform.keys.store?.let { IdentityStore(dataDir, it) }
    internal val content = ContentStore(dataDir, platform::log)
    private val trust = "unset"
    private var deviceKnown = CompletableDeferred<DeviceInfo>()
    private val errors = ErrorOutbox(platform.facts.preferences(), platform::log)
    private val pins = ScreenPinStore(dataDir)
    private val settingsEvents = SettingsEventStore(dataDir)

    private var active: String? = null
    private var device: DeviceInfo? = null
    private var emergency: EmergencySet? = null
    private var emergencyReport: ShellPageEmergencyReport? = null
    private var identifying: Pair<String, Long>? = null
    private var identity: Identity? = null
    private var lastSyncAt: String? = null
    private var nc: Connection? = null
    private var pairing: Job? = null
    private var pending: String? = null
    private var renewal: Job? = null
    private var heartbeats: Job? = null
    private var rpc: RpcResponder? = null
    private var rpcStore: RpcStore? = null
    private var latestState: DeviceState? = null
    
    /** True while checkIdentity() runs, so it is not started twice. */
    private var checking = false

    /** When the hub's refusal was first seen, or null while it was still allowing. */
    private var refusedSince: Long? = null

    internal var generation = 0


    /**
     * Renews the certificate after [wait] milliseconds, or ahead of its end
     * when no wait is given. Any renewal already scheduled is cancelled.
     */
    private fun scheduleRenewal(wait: Long? = null) {
        // Cancelled before the early returns, so a stale renewal stops even when none can be
        // scheduled.
        renewal?.cancel()
        val current = identity ?: return
        // renew() saves through store!!, so without a store no renewal is ever scheduled.
        if (store == null) return
        renewal = scope.launch {
            val pause = wait ?: run {
                val remaining = current.notAfter - System.currentTimeMillis()
                // Half the remaining validity, kept between one minute and twelve hours. With 10
                // days left the wait is capped at 12 h; with 90 s left, 45 s is raised to 60 s; an
                // ended certificate also waits 60 s.
                maxOf(60_000L, remaining / 2).coerceAtMost(12 * 3600_000L)
            }
            delay(pause)
            renew()
        }
    }

    /**
     * Asks for a new certificate with a freshly made key, reconnects with it and
     * closes the old connection. On failure the new key is deleted and another
     * attempt is scheduled.
     */
    internal suspend fun renew() {
        val conn = nc ?: return
        val device = device ?: return
        // The timestamp gives each renewal its own key name, so the failure path deletes only this
        // attempt's key.
        val key = platform.keys.create("device-" + System.currentTimeMillis())
        try {
            val subject = "evt.dev.${device.deviceId}.identity.csr"
            val fresh = requestIdentity(conn, subject, device.deviceId, key)
            // The new connection is opened before anything is saved, so a hub that rejects the
            // fresh certificate leaves the stored identity and the current session untouched.
            val connection = open(fresh.credentials())
            store!!.save(fresh)
            identity = fresh
            endSession()
            startSession(connection)
            withContext(Dispatchers.IO) {
                // The old connection is closed only after the new session has started, so the
                // device is never without one.
                conn.close()
            }
            scheduleRenewal()
        } catch (t: Exception) {
            platform.keys.delete(key.name)
            platform.log("renewing the certificate failed: ${t.message}")
            // Retry after a quarter of the remaining validity, kept between one minute and one
            // hour. With 8 h left, 2 h is capped to 1 h.
            scheduleRenewal(minOf(3_600_000L, maxOf(60_000L, (identity!!.notAfter - System.currentTimeMillis()) / 4)))
        }
    }

    /**
     * Leaves this device and pairs again when its certificate has ended, or when
     * the hub has refused it for longer than the grace period and a new pairing
     * can be opened.
     */
    private suspend fun checkIdentity() {
        val current = identity ?: return
        if (checking) return
        if (device == null) return
        // An ended certificate is handled before any refusal and needs no grace period.
        if (current.notAfter <= System.currentTimeMillis()) {
            checking = true
            try {
                platform.log("the certificate of ${device!!.deviceId} has ended; pairing again")
                leaveDevice()
                startPairing(null, Enrollment.None)
                return
            } finally {
                checking = false
            }
        }
        if (refusedSince == null) return
        // With no configured grace, 300 s applies, which is 300000 ms after the first refusal.
        if (System.currentTimeMillis() - refusedSince!! < 1000L * (config.pairing?.refusedGraceS ?: 300)) return
        checking = true
        try {
            // The pairing is opened before the device is left, so if it cannot open, the current
            // device is kept.
            val begun = try {
                Pairing.open(pairingOptions())
            } catch (t: Exception) {
                platform.log("refused, and could not start a pairing to tell why: ${t.message}")
                // Waits another grace period before trying again.
                refusedSince = System.currentTimeMillis()
                return
            }
            platform.log("${device!!.deviceId} is refused while a new pairing is let in: it was revoked; pairing again")
            leaveDevice()
            startPairing(begun, Enrollment.None)
        } finally {
            checking = false
        }
    }

    /**
     * Forgets this device: stops its jobs, closes the connection, drops the
     * certificate, content and every stored state, then reloads the page.
     */
    private suspend fun leaveDevice() {
        closeSettings()
        renewal?.cancel()
        heartbeats?.cancel(); heartbeats = null
        endSession()
        val stale = nc
        // Cleared before the slow close, so nothing picks up the closing connection.
        nc = null
        // Changed so that anything holding the earlier value sees that it no longer matches.
        generation++
        withContext(Dispatchers.IO) {
            stale?.close()
        }
        store?.discard()
        content.clear()
        emergency?.clear()
        emergency = null
        emergencyReport = null
        pins.forget()
        settingsEvents.forget()
        errors.clear()
        rpcStore?.clear(); rpcStore = null
        rpc = null
        identifying = null
        device = null
        identity = null
        refusedSince = null
        latestState = null
        active = null
        pending = null
        lastSyncAt = null
        // A fresh deferred, so waiters are completed only by the next device.
        deviceKnown = CompletableDeferred()
        reloadPage()
    }

    /**
     * Builds the options for a pairing: where to pair, how this screen
     * describes itself, and how the pairing view is shown.
     */
    private fun pairingOptions(
        url: String = config.pairing!!.url,
        enrollmentToken: String? = null,
        show: (JsonObject, String) -> Unit = { view, network ->
            scope.launch { showPairingOptions(view, network) }
        },
    ) = PairingOptions(
        url,
        config.servers, trust, config.sentinel,
        config.deviceType ?: "android-player", model(), platform.facts.resolution(),
        config.pairing?.locale ?: platform.clock.locale(),
        platform.shellVersion,
        platform.keys,
        show,
        enrollmentToken,
    )

    /**
     * Puts the proxy remembered from the deployment file into use for the
     * shell's own requests and, where the platform allows it, for the whole
     * device.
     */
    private fun applyProxy() {
        val file = Deployments.rememberedProxy(dataDir) ?: return
        // An invalid proxy clears the shell's proxy instead of throwing.
        Http.setProxy(runCatching { HttpProxy(file.url, file.bypass ?: emptyList()) }.getOrNull())
        // A throwing platform call counts as not applied.
        val system = runCatching { platform.applyGlobalProxy(file) }.getOrDefault(false)
        platform.log(
            "using the proxy ${file.url} from the deployment file" +
                (if (system) ", for the whole box too" else ""))
    }

}
