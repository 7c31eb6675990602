package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Instant
import java.util.HashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tornenix.protocol.DeviceState
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPage
import tornenix.protocol.ShellPageAlive
import tornenix.protocol.ShellPageApplied
import tornenix.protocol.ShellPageAppliedReport
import tornenix.protocol.ShellPageAppliedReportStatus
import tornenix.protocol.ShellPageConfig
import tornenix.protocol.ShellPageEmergencyReport
import tornenix.protocol.ShellPageErrorReport
import tornenix.protocol.ShellPageFramed
import tornenix.protocol.ShellPageHello
import tornenix.protocol.ShellPageHost
import tornenix.protocol.ShellPageIdentified
import tornenix.protocol.ShellPageKeep
import tornenix.protocol.ShellPagePairingRequest
import tornenix.protocol.ShellPagePlays
import tornenix.protocol.ShellPagePort
import tornenix.protocol.ShellPagePrepare
import tornenix.protocol.ShellPageReady
import tornenix.protocol.ShellPageSaved
import tornenix.protocol.ShellPageState
import tornenix.protocol.ShellPageSynced
import tornenix.protocol.TelemetryPlayBatch

/**
 * The Android shell core: serves the page, keeps its content and reports
 * errors and plays over the mesh.
 */
class Shell(private val config: ShellConfig, private val platform: Platform) {

    private var emergency: EmergencySet? = null

    private val scope = platform.scope
    private var deviceKnown = CompletableDeferred<DeviceInfo>()
    private val content: ContentStore = platform.content
    private val pageReadyWaiters = mutableListOf<CompletableDeferred<Unit>>()

    private var device: DeviceInfo? = null
    private var active: String? = null
    private var pending: String? = null
    private var lastSyncAt: String? = null
    private var verifyFailures = 0L
    // Whether the page's controller is ready, and the latest device state to
    // post to the page once it is.
    private var controllerReady = false
    private var latestState: DeviceState? = null

    /** The NATS connection, if one is open. */
    private var nc: Connection? = null

    private val pageKey = PageKey()

    private val pageWatch = PageWatch()

    /** Set when the last page was ended as hung; sent with the next port grant. */
    private var hungNext = false
    private var pageReady = false
    private var identifying: Pair<String, Long>? = null
    private var pairingScreen: JsonObject? = null
    private val errors = ErrorOutbox()
    private val errorsSending = Mutex()
    /** Callers waiting on the page's answer, by request id. */
    private val pageAnswers = HashMap<Long, CompletableDeferred<ShellPageAppliedReport?>>()

    /** Grants the page a port and restarts the liveness watch; each flag is
     *  sent only when it is set. */
    private fun portGrant(): ShellPagePort {
        val (port, repoint) = pageKey.take()
        // The flag is read and cleared in one step so that a hang is reported with only the next
        // grant, not with every later one.
        val hungNext = this.hungNext
        this.hungNext = false
        pageWatch.started()
        // takeIf turns false into null, so an unset flag is left out of the message rather than
        // sent as false.
        return ShellPagePort(port, repoint.takeIf { it }, hungNext.takeIf { it })
    }

    /** Our canonical monotonic reading, in ms. */
    private fun now(): Long = System.nanoTime() / 1_000_000L

    /** Ends the page once it has stayed silent too long, so that a fresh one
     *  is granted a port. */
    private fun watchPage() {
        val media = platform.media
        // stuck(...) returns null while the page is within its limit. It is told whether media is
        // absent or on screen. The silence is in ms and the log divides it as whole numbers, so
        // 45_999 ms shows as 45 s.
        val silence = pageWatch.stuck(media == null || media.onScreen) ?: return
        hungNext = true
        platform.log("the page has not said it is alive for ${silence / 1000L} s: " +
            "ending it")
        // The ready flags are cleared before the kill, so state and emergencies are held back
        // until the new page sends Ready again.
        pageReady = false
        controllerReady = false
        active = null
        platform.page.kill()
    }

    /** Handles one message from the page. */
    private suspend fun onPage(m: ShellPage) {
        when (m) {
            is ShellPageConfig -> reply(m.id, configOf(deviceKnown.await()))
            is ShellPageSaved -> reply(m.id, content.saved()?.let { saved ->
                buildJsonObject {
                    put("manifestHash", saved.manifestHash)
                    put("manifestText", saved.manifestText)
                    putJsonArray("blobs") {
                        for (blob in saved.blobs) {
                            add(JsonPrimitive(blob))
                        }
                    }
                }
            })
            is ShellPagePairingRequest -> reply(m.id, pairingScreen)
            is ShellPageHello -> platform.page.post(portGrant())
            is ShellPageAlive -> pageWatch.alive()
            is ShellPageReady -> {
                platform.log("the page is ready")
                pageReady = true
                latestState?.let { platform.page.post(ShellPageState(it)) }
                emergency?.let { postEmergency(it.messages()) }
                // Release everyone waiting for the page.
                val waiters = pageReadyWaiters.toList()
                pageReadyWaiters.clear()
                for (waiter in waiters) {
                    waiter.complete(Unit)
                }
                // A pending identify is shown again on the new page. It is launched so this
                // handler does not wait on it.
                if (identifying != null) {
                    scope.launch { showIdentify() }
                }
            }
            is ShellPageSynced -> pageAnswers.remove(m.id)?.complete(m.report)
            is ShellPageIdentified -> pageAnswers.remove(m.id)?.complete(null)
            is ShellPageFramed -> pageAnswers.remove(m.id)?.complete(null)
            is ShellPageApplied -> {
                when (m.report.status) {
                    // Applied and Unchanged both make the reported hash active. A failing
                    // manifestApplied is swallowed so that pending is still cleared and the
                    // heartbeat still sent.
                    ShellPageAppliedReportStatus.Applied, ShellPageAppliedReportStatus.Unchanged -> {
                        active = m.report.manifestHash
                        // This is a wall-clock ISO-8601 string, unlike the monotonic now().
                        lastSyncAt = Instant.now().toString()
                        m.report.manifestHash?.let { manifestHash ->
                            runCatching { platform.manifestApplied(manifestHash) }
                        }
                    }
                    ShellPageAppliedReportStatus.Rejected -> {
                        verifyFailures += 1L
                        content.endIncoming()
                        platform.log("the page refused ${pending ?: "a manifest"}: " +
                            "${m.report.reason ?: "no reason given"}; it keeps " +
                            (m.report.manifestHash ?: "nothing"))
                    }
                }
                // Cleared after both outcomes, so a rejected manifest is not left pending.
                pending = null
                heartbeat()
            }
            is ShellPagePrepare -> scope.launch(Dispatchers.IO) { content.prepare(m) }
            is ShellPageKeep -> try {
                withContext(Dispatchers.IO) { content.keep(m) }
            } catch (e: Exception) {
                verifyFailures += 1L
                platform.log("keeping content failed: ${e.message}")
            }
            is ShellPageHost -> onHost(m.message)
            is ShellPagePlays -> publishPlays(m.batch)
            is ShellPageEmergencyReport -> onEmergencyReport(m)
            is ShellPageErrorReport -> keepError(m.envelope)
            else -> Unit
        }
    }

    /** Tags sent along with every error report. */
    private fun errorTags(): Map<String, String> = buildMap {
        put("shell", "android")
        put("shellVersion", platform.shellVersion)
        // "android-player" is used when the config names no device type.
        put("deviceType", config.deviceType ?: "android-player")
        platform.channel?.let { put("channel", it) }
    }

    private fun keepError(envelope: String) {
        errors.add(envelope)
    }

    /** Logs an error and, when the platform does not report it, keeps it to
     *  send later. */
    private fun reportError(e: Throwable, where: String) {
        platform.log("shell ($where): ${e.message ?: e}")
        // A reportError that throws counts as not reported, so the error is still kept.
        if (!runCatching { platform.reportError(e, where) }.getOrDefault(false)) {
            keepError(ErrorEnvelopes.of(e, where, "android@${platform.shellVersion}"))
        }
    }

    /** Sends the kept errors, one flush at a time, once connected and the
     *  device is known. */
    private suspend fun sendErrors() {
        // The lock keeps two flushes from running at once. Returning inside withLock still
        // releases it. Without a connection or device, the errors stay kept for a later call.
        errorsSending.withLock {
            val nc = this.nc ?: return
            val device = this.device ?: return
            errors.flush { envelope ->
                nc.publish("tel.dev.${device.deviceId}.error", envelope.toByteArray(Charsets.UTF_8))
            }
        }
    }

    /** Publishes a batch of plays; failures are ignored. */
    private fun publishPlays(batch: TelemetryPlayBatch) {
        // Unlike errors, plays are dropped, not kept, while there is no device or connection.
        val device = this.device ?: return
        val nc = this.nc ?: return
        runCatching {
            nc.publish(
                "tel.dev.${device.deviceId}.play",
                ProtocolJson.json.encodeToString(TelemetryPlayBatch.serializer(), batch)
                    .toByteArray(Charsets.UTF_8),
            )
        }
    }

    companion object
}
