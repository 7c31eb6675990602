package ai.tornenix.shell

import io.nats.client.Connection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tornenix.protocol.DeviceSettingsEvent
import tornenix.protocol.DeviceSettingsEventAction
import tornenix.protocol.DeviceSettingsEventKind
import tornenix.protocol.DeviceSettingsEventSetting
import tornenix.protocol.PlayerApiHostMcp
import tornenix.protocol.ShellPageHost

/**
 * The device shell: it reports settings events over NATS and drives the
 * page's player over MCP.
 */
class Shell(
    internal val platform: Platform,
    private val scope: CoroutineScope,
    private val settingsEvents: SettingsEventStore,
) {
    private var device: DeviceInfo? = null
    // The NATS connection while online.
    private var natsConnection: Connection? = null
    /**
     * This lock serialises flushes, so the launches from repeated reports never send at the same
     * time.
     */
    private val settingsSending = Mutex()
    private var controllerReady = false

    private fun report(
        kind: DeviceSettingsEventKind,
        setting: DeviceSettingsEventSetting,
        action: DeviceSettingsEventAction,
        attemptsLeft: Long? = null,
        lockedUntil: String? = null,
    ) {
        // Unpaired, only changes and actions are reported; paired, a device is needed.
        if (if (unpaired()) {
                kind != DeviceSettingsEventKind.Changed &&
                    kind != DeviceSettingsEventKind.Action
            } else {
                device == null
            }
        ) return
        settingsEvents.add { sequence, timestamp ->
            DeviceSettingsEvent(
                0L,
                sequence,
                kind,
                timestamp,
                setting,
                action,
                attemptsLeft,
                lockedUntil,
            )
        }
        scope.launch { sendSettingsEvents() }
    }

    /** Flushes the settings event queue over NATS. */
    private suspend fun sendSettingsEvents(): Unit = settingsSending.withLock {
        // Without a connection or a device nothing is sent here.
        val client = natsConnection ?: return@withLock
        val current = device ?: return@withLock
        settingsEvents.flush { events ->
            client.request(
                "tornenix.device.${current.deviceId}.settings",
                Json.encodeToString(events).encodeToByteArray(),
            ).await()
        }
    }

    // The page's player is driven by MCP tool calls; replies are matched
    // by request id.
    private val mcpWaiting = HashMap<String, (JsonObject) -> Unit>()
    private var mcpIds = 0

    private suspend fun playerCall(name: String): JsonObject? {
        val current = device ?: return null
        if (!controllerReady) return null
        // Ids count up per shell: settings-1, settings-2, and so on.
        val id = "settings-${++mcpIds}"
        val reply = CompletableDeferred<JsonObject>()
        mcpWaiting[id] = { reply.complete(it) }
        platform.page.post(
            ShellPageHost(
                PlayerApiHostMcp(
                    id,
                    buildJsonObject {
                        put("jsonrpc", "2.0")
                        put("id", id)
                        put("method", "tools/call")
                        putJsonObject("params") {
                            put("name", name)
                            putJsonObject("arguments") { }
                            putJsonObject("_meta") {
                                // This principal string is what releasePlayer compares against the
                                // holder.
                                put("tornenix/principal", "device:${current.deviceId}")
                            }
                        }
                    },
                ),
            ),
        )
        // After 2000 ms without a reply the waiting entry is dropped and the call yields null, the
        // same as a failed call.
        val response = withTimeoutOrNull(2000) { reply.await() } ?: run {
            mcpWaiting.remove(id)
            return null
        }
        val result = response["result"] as? JsonObject ?: return null
        // A tool error is reported as null, the same as a missing reply.
        if ((result["isError"] as? JsonPrimitive)?.content == "true") return null
        // A successful reply without structured content still counts as success, so a pause with
        // no content sets heldBySettings.
        return result["structuredContent"] as? JsonObject ?: JsonObject(mapOf())
    }

    // Whether settings paused the player, so that releasePlayer resumes
    // only what it paused.
    private var heldBySettings = false

    private suspend fun holdPlayer() {
        // This is cleared first so that a failed status or pause call leaves nothing for
        // releasePlayer to resume.
        heldBySettings = false
        val status = playerCall("player.status") ?: return
        // A player that is already held is left alone.
        if (status["held"] != null) return
        // Only a playing player is paused.
        if ((status["state"] as? JsonPrimitive)?.content != "playing") return
        heldBySettings = playerCall("player.pause") != null
    }

    private suspend fun releasePlayer() {
        if (!heldBySettings) return
        // This is cleared before any call, so a failed release is not tried again.
        heldBySettings = false
        val status = playerCall("player.status") ?: return
        val holder =
            (((status["held"] as? JsonObject)?.get("by") as? JsonObject)?.get("principal") as? JsonPrimitive)?.content
        // The player is resumed only while the hold still belongs to this device's principal; a
        // hold taken by another principal is left in place.
        if (holder != "device:${device?.deviceId}") return
        playerCall("player.play")
    }

}
