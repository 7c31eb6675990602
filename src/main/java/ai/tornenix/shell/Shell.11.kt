package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tornenix.protocol.DeviceJobEventErrorCode
import tornenix.protocol.DeviceState
import tornenix.protocol.ProtocolJson
import tornenix.protocol.RpcDeviceDescribeResultHardware
import tornenix.protocol.ShellPageAppliedReportStatus
import tornenix.protocol.ShellPageEmergencyReport
import tornenix.protocol.ShellPageSync

class Shell(
    private val config: ShellConfig,
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val content: ContentStore,
    private val emergencyDisplay: EmergencyDisplay,
) {
    private var device: DeviceInfo? = null
    private var describing = 0
    private var nc: Connection? = null

    private var active: String? = null
    private var pending: String? = null
    private var latestState: DeviceState? = null

    private var watch: StateWatch? = null

    private var emergencyWatch: EmergencyWatch? = null
    private var emergency: EmergencySet? = null
    private var emergencyReport: ShellPageEmergencyReport? = null

    /** Retry hint payload carrying the delay in seconds. */
    private fun retryAfter(s: Long): JsonObject = buildJsonObject { put("retryAfterS", s) }

    private fun publishDescription() {
        val d = device ?: return
        val conn = nc ?: return
        // Each call bumps the round counter, so a loop from an earlier call stops at its next
        // check once a newer call has started.
        val mine = ++describing
        scope.launch {
            // Re-publish with backoff until the reply lists well-formed node ids, as long as this
            // connection and this round are still current.
            val backoff = Backoff(30_000, 300_000)
            // The loop also ends when the connection is replaced or cleared, so replies are never
            // read from a stale connection.
            while (isActive && nc === conn && mine == describing) {
                val nodes =
                    runCatching {
                        val msg =
                            conn
                                .requestWithTimeout(
                                    "evt.dev.${d.deviceId}.describe",
                                    describe(d).toString().toByteArray(),
                                    Duration.ofSeconds(10),
                                ).await()
                        // A missing "nodes" key or a non-array value throws inside runCatching and
                        // becomes null, which leads to another attempt after the backoff.
                        ProtocolJson.json
                            .parseToJsonElement(msg.data.decodeToString())
                            .jsonObject["nodes"]!!
                            .jsonArray
                            .map { it.jsonPrimitive.content }
                    }.getOrNull()
                // Only node ids of the expected shape are accepted.
                if (!nodes.isNullOrEmpty() && nodes.all { NODE_ID.matches(it) }) {
                    emergencyWatch?.nodesAre(nodes)
                    return@launch
                }
                delay(backoff.next())
            }
        }
    }

    private fun postEmergency(messages: List<JsonObject>) {
        platform.page.post(
            buildJsonObject {
                put("type", "shell.emergency")
                put("messages", JsonArray(messages))
            },
        )
    }

    private fun onEmergencyReport(report: ShellPageEmergencyReport) {
        // Repeated identical reports are ignored, so the heartbeat and display only react to a
        // change.
        if (report == emergencyReport) return
        emergencyReport = report
        heartbeat()
        emergencyDisplay.update(report.shown, emergency?.messages() ?: emptyList())
    }

    private fun describe(d: DeviceInfo): JsonObject =
        buildJsonObject {
            put("shell", "android")
            put("shellVersion", platform.shellVersion)
            put("coreVersion", platform.coreVersion)
            platform.shellBuild?.let { put("shellBuild", it) }
            platform.shellCommit?.let { put("shellCommit", it) }
            put("deviceType", config.deviceType ?: "android-player")
            put("rpcSet", 1L)
            put("methods", RpcResponder.names(rpcFor(d).methods))
            putJsonArray("reads") {
                for (r in PAGE_READS + listOfNotNull(if (platform.sensors != null) "impressions" else null, "sensors")) add(JsonPrimitive(r))
            }
            // If reading the hardware fails, the "hardware" field is left out and the description
            // is still built.
            runCatching { platform.hardware() }
                .getOrNull()
                ?.let { put("hardware", ProtocolJson.json.encodeToJsonElement(RpcDeviceDescribeResultHardware.serializer(), it)) }
        }

    private suspend fun syncNow(): JsonElement {
        val w = watch ?: throw JobFailure(DeviceJobEventErrorCode.FetchFailed, "Not connected.")
        val raw =
            try {
                w.get()
            } catch (e: Exception) {
                throw JobFailure(DeviceJobEventErrorCode.FetchFailed, "The device state could not be read: ${e.message}")
            }
        // No stored device state: report the active manifest as unchanged.
        if (raw == null) return syncNowUnchanged()
        // Only version 0 is accepted, with a 64-character lowercase hex hash and a blob URL
        // containing the "{hash}" placeholder. A parse failure is reported the same way as a check
        // failure.
        val state =
            runCatching { ProtocolJson.deviceRead.decodeFromString(DeviceState.serializer(), raw) }
                .getOrNull()
                ?.takeIf { it.v == 0L && HASH.matches(it.manifest.hash) && it.blobUrl.contains("{hash}") }
                ?: throw JobFailure(DeviceJobEventErrorCode.VerifyFailed, "The device state is not valid.")
        val entry = forPage(state)
        // The state, sensing, controllers and blob template are refreshed before the hash
        // comparison, so they update even when the manifest is unchanged.
        latestState = entry
        applySensing(state.impressions?.mode)
        applyControllers(state)
        content.setTemplate(entry.blobUrl)
        // The page is only asked to sync when the hash differs from the active manifest.
        if (entry.manifest.hash == active) return syncNowUnchanged()
        pending = entry.manifest.hash
        pageIsReady(60_000)
        val report =
            askPage(60_000) { ShellPageSync(it, entry) }
                ?: throw JobFailure(DeviceJobEventErrorCode.FetchFailed, "The player did not finish within 60 s.")
        if (report.status == ShellPageAppliedReportStatus.Rejected) {
            val reason = report.reason ?: "rejected"
            // For example, a reason of "blob-fetch-failed: 404" maps to FetchFailed, while any
            // other reason, including the default "rejected", maps to VerifyFailed.
            val code = if (Regex("^(manifest|blob)-fetch-failed").containsMatchIn(reason)) DeviceJobEventErrorCode.FetchFailed else DeviceJobEventErrorCode.VerifyFailed
            throw JobFailure(code, "The manifest was refused: $reason.")
        }
        return buildJsonObject {
            // Only an Applied status counts as switched. Any other status that is not Rejected
            // reports false.
            put("switched", report.status == ShellPageAppliedReportStatus.Applied)
            report.manifestHash?.let { put("manifest", it) }
        }
    }

    private fun syncNowUnchanged(): JsonObject =
        buildJsonObject {
            put("switched", false)
            // The "manifest" field is omitted while no manifest is active.
            active?.let { put("manifest", it) }
        }

    companion object {
        val PAGE_READS = listOf("campaigns", "layouts", "dataConditions", "validity", "tableFilters", "ads", "screenPin", "emergency")

        // Format checks for node ids and manifest hashes.
        private val NODE_ID = Regex("^node_[0-9a-hjkmnp-tv-z]{26}$")
        /**
         * Uppercase hex digits are rejected.
         */
        private val HASH = Regex("^[0-9a-f]{64}$")
    }
}
