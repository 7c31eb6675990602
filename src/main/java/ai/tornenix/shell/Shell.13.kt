package ai.tornenix.shell

import io.nats.client.Connection
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import tornenix.protocol.AdRequest
import tornenix.protocol.PlayerApiCommonDisplay
import tornenix.protocol.PlayerApiCommonDisplayPower
import tornenix.protocol.PlayerApiHost
import tornenix.protocol.PlayerApiHostAdRequest
import tornenix.protocol.PlayerApiHostReply
import tornenix.protocol.PlayerApiHostReplyError
import tornenix.protocol.PlayerApiHostReplyErrorCode
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPage
import tornenix.protocol.ShellPageHost
import tornenix.protocol.ShellPageReply

class Shell(
    internal val platform: Platform,
    internal val content: ContentStore,
) {

    /** The manifest hash currently on screen. */
    private var active: String? = null
    private lateinit var blobUrl: String
    private var controllerReady: Boolean = false
    private var natsConnection: Connection? = null
    private var device: DeviceInfo? = null

    private fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /** The first blob of the saved manifest when that manifest is the active one, or null when there is none. */
    fun shownBlob(): File? {
        val manifest = content.saved() ?: return null
        // A manifest that is saved but not yet on screen yields null, so this never reports
        // content ahead of the display.
        if (manifest.manifestHash != active) return null
        val hash = manifest.blobs?.firstOrNull() ?: return null
        return content.blob(hash)
    }

    internal fun reply(id: Long, result: JsonElement) = platform.page.post(ShellPageReply(id, result))

    private fun configOf(device: DeviceInfo): JsonObject = buildJsonObject {
        put("tenantId", device.tenantId)
        put("deviceId", device.deviceId)
        putJsonArray("trustedKeys") {
            device.trustedKeys.forEach { (keyId, publicKey) ->
                add(
                    buildJsonObject {
                        put("keyId", keyId)
                        put("publicKey", publicKey)
                    },
                )
            }
        }
        // blobUrl is lateinit, so building a config before it is assigned throws.
        putJsonObject("blobs") { put("url", blobUrl) }
    }

    internal fun hostEvent(message: PlayerApiHost) {
        // Host events posted before the controller is ready are dropped, not buffered. Replies in
        // hostReply are posted regardless.
        if (controllerReady) platform.page.post(ShellPageHost(message))
    }

    private fun hostReply(
        id: Long,
        result: JsonElement? = null,
        error: String? = null,
        failure: String? = null,
    ) {
        // error wins when both are given. With neither, this is a success reply whose result may
        // be null.
        val errorValue = when {
            error != null -> PlayerApiHostReplyError(PlayerApiHostReplyErrorCode.Unsupported, error)
            failure != null -> PlayerApiHostReplyError(PlayerApiHostReplyErrorCode.Failed, failure)
            else -> null
        }
        platform.page.post(ShellPageHost(PlayerApiHostReply(id = id, result = result, error = errorValue)))
    }

    private fun adRequest(m: PlayerApiHostAdRequest) {
        val conn = natsConnection
        val deviceNow = device
        // A dropped or reconnecting connection fails at once rather than queueing the request.
        if (conn == null || deviceNow == null || conn.status != Connection.Status.CONNECTED) {
            hostReply(m.id, failure = "Not connected to Tornenix.")
            return
        }
        val payload = ProtocolJson.json
            .encodeToString(AdRequest.serializer(), m.request)
            .toByteArray()
        // Every path replies exactly once per id. A throw while sending is answered here;
        // otherwise the future's completion answers, including after the 2-second timeout.
        runCatching {
            conn.requestWithTimeout(
                "evt.dev." + deviceNow.deviceId + ".ads.request",
                payload,
                Duration.ofMillis(2_000),
            )
        }.onSuccess { future ->
            future.whenComplete { msg, throwable ->
                val answer = msg
                    ?.takeIf { throwable == null }
                    ?.let { runCatching { ProtocolJson.json.parseToJsonElement(String(it.data)) }.getOrNull() }
                // A null answer covers three cases: the request completed exceptionally, no
                // message arrived, or the body was not valid JSON.
                if (answer != null) hostReply(m.id, result = answer)
                else hostReply(m.id, failure = throwable?.message ?: "No answer from the ad broker.")
            }
        }.onFailure { throwable ->
            hostReply(m.id, failure = throwable.message ?: "The request could not be sent.")
        }
    }

    /**
     * Any power value other than "on" or "standby" maps to Unknown. A null brightness stays null.
     */
    internal fun displayOf(state: DisplayState) = PlayerApiCommonDisplay(
        power = when (state.power) {
            "on" -> PlayerApiCommonDisplayPower.On
            "standby" -> PlayerApiCommonDisplayPower.Standby
            else -> PlayerApiCommonDisplayPower.Unknown
        },
        brightness = state.brightness?.toLong(),
    )

    private fun encode(display: PlayerApiCommonDisplay): JsonElement =
        ProtocolJson.json.encodeToJsonElement(PlayerApiCommonDisplay.serializer(), display)

    private fun encode(audio: AudioState) = buildJsonObject {
        put("volume", audio.volume)
        put("muted", audio.muted)
    }
}
