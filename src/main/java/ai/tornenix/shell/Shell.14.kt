package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Instant
import java.util.HashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import tornenix.protocol.PlayerApiHost
import tornenix.protocol.PlayerApiHostAdRequest
import tornenix.protocol.PlayerApiHostBleWatch
import tornenix.protocol.PlayerApiHostDescribe
import tornenix.protocol.PlayerApiHostGetAudio
import tornenix.protocol.PlayerApiHostGetDisplay
import tornenix.protocol.PlayerApiHostMcp
import tornenix.protocol.PlayerApiHostMcpReply
import tornenix.protocol.PlayerApiHostReady
import tornenix.protocol.PlayerApiHostSensors
import tornenix.protocol.PlayerApiHostSerialWrite
import tornenix.protocol.PlayerApiHostSetAudio
import tornenix.protocol.PlayerApiHostSetDisplay
import tornenix.protocol.PlayerApiHostSetDisplayPower
import tornenix.protocol.PlayerApiHostTime
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPageHost

/**
 * The shell. It hosts the page, answers the page's host calls and relays
 * control requests from NATS to the page's MCP.
 */
class Shell {

    private val config: ShellConfig
    internal val relay: SerialRelay
    internal val ble: BleRelay?
    internal val platform: Platform
    private val scope: CoroutineScope
    private val mediaHost: MediaHost
    private var watch: StateWatch? = null
    private var nc: Connection? = null
    private var device: DeviceInfo? = null
    private var controllerReady: Boolean = false

    /** Replies waiting for the page's answer to a control request, by its `ctl-` id. */
    private val mcpWaiting = HashMap<String, (JsonObject) -> Unit>()
    private var mcpIds = 0

    /**
     * Answers a host call from the page. Calls the media host handles are left
     * to it.
     */
    private fun onHost(m: PlayerApiHost) {
        // The media host answers the calls it takes, so returning here keeps them from being
        // answered twice.
        if (mediaHost.handle(m)) return
        val audio = platform.audio
        val display = platform.display

        when (m) {
            is PlayerApiHostDescribe -> {
                // This local copy of the property lets the null check hold for the rest of the
                // branch.
                val device = device
                if (device == null) {
                    hostReply(m.id, unsupported = "The device is not known yet.")
                    return
                }
                // Read when the device is described, so a rotation is reflected.
                val (width, height) = platform.facts.resolution()
                val result = buildJsonObject {
                    put("device", buildJsonObject {
                        put("id", device.deviceId)
                        // Falls back to the generic Android player type.
                        put("type", config.deviceType ?: "android-player")
                        put("shell", "android")
                        put("shellVersion", platform.shellVersion)
                        put("coreVersion", platform.coreVersion)
                        // Omitted when this build does not know it.
                        model()?.let { put("model", it) }
                        put("resolution", buildJsonObject {
                            put("width", width); put("height", height)
                        })
                        put("orientation", platform.facts.orientation())
                    })
                    put("timeZone", platform.clock.timeZone())
                    put("locale", platform.clock.locale())
                    put(
                        "connection",
                        if (nc?.status == io.nats.client.Connection.Status.CONNECTED) "online" else "offline",
                    )
                    put("capabilities", buildJsonObject {
                        put("audio", audio.supported)
                        // Only said when there is audio without volume levels.
                        if (audio.supported && !audio.levels) put("volume", false)
                        put("display", buildJsonObject {
                            put("power", display.canSetPower)
                            put("brightness", display.canSetBrightness)
                            put("rotation", display.canRotate)
                        })
                    })
                    // Omitted when the media host has nothing to offer.
                    mediaHost.capability()?.let { put("media", it) }
                    put("ads", true)
                }
                hostReply(m.id, result)
            }
            is PlayerApiHostAdRequest -> adRequest(m)
            is PlayerApiHostTime -> {
                val now = Instant.now()
                val tz = platform.clock.timeZone()
                hostReply(
                    m.id,
                    buildJsonObject {
                        put("iso", now.toString())
                        put("epochMs", now.toEpochMilli())
                        // The zone and its offset from UTC in minutes; 0 when the
                        // zone cannot be read.
                        put("timeZone", tz)
                        put(
                            "utcOffsetMinutes",
                            runCatching {
                                // For example, an offset of 19800 s gives 330 minutes. An unknown
                                // zone id throws and yields 0.
                                java.time.ZoneId.of(tz).rules.getOffset(now).totalSeconds / 60
                            }.getOrDefault(0),
                        )
                        put("synced", false)
                    },
                )
            }
            is PlayerApiHostGetAudio -> {
                if (!audio.supported) {
                    hostReply(m.id, unsupported = "This device has no audio the player controls.")
                } else {
                    hostReply(m.id, encode(audio.get()))
                }
            }
            is PlayerApiHostSetAudio -> {
                if (!audio.supported) {
                    hostReply(m.id, unsupported = "This device has no audio the player controls.")
                } else {
                    runCatching {
                        audio.set(m.volume?.toInt(), m.muted)
                    }.fold(
                        { hostReply(m.id, encode(it)) },
                        { hostReply(m.id, error = it.message ?: "The sound could not be set.") },
                    )
                }
            }
            is PlayerApiHostGetDisplay ->
                hostReply(m.id, encode(display.get().let(::displayOf)))
            is PlayerApiHostSetDisplay -> {
                // Each change is checked alone, so the error names the one the
                // device cannot make.
                m.power?.let {
                    // All three checks run before anything is changed, so a refused part leaves
                    // the display as it was.
                    if (!display.canSetPower) {
                        return hostReply(m.id, unsupported = "This device cannot set the display's power.")
                    }
                }
                m.brightness?.let {
                    if (!display.canSetBrightness) {
                        return hostReply(m.id, unsupported = "This device cannot set the display's brightness.")
                    }
                }
                m.rotation?.let {
                    if (!display.canRotate) {
                        return hostReply(m.id, unsupported = "This device cannot turn its output.")
                    }
                }
                // Rotation is applied before power and brightness.
                m.rotation?.let { display.rotate(it.toInt()) }
                runCatching {
                    // A request that only rotates reads the state back instead of setting it.
                    if (m.power == null && m.brightness == null) display.get()
                    else display.set(
                        m.power?.let { if (it == PlayerApiHostSetDisplayPower.On) "on" else "standby" },
                        m.brightness?.toInt(),
                    )
                }.fold(
                    { hostReply(m.id, encode(it.let(::displayOf))) },
                    { hostReply(m.id, error = it.message ?: "The display could not be set.") },
                )
            }
            is PlayerApiHostReady -> {
                // Control requests are refused until the page is ready; the
                // current state is sent to it now.
                controllerReady = true
                // The page has just become ready, so it is sent the current sensing, serial ports
                // and Bluetooth state.
                postSensing()
                postSerialPorts()
                postBleState()
            }
            is PlayerApiHostSerialWrite -> serialWrite(m)
            is PlayerApiHostSensors -> {
                relay.setReported(m.controllers)
                // A missing beacon list is passed on as an empty list.
                ble?.setReported(m.beacons.orEmpty())
                sensorsChanged()
            }
            is PlayerApiHostBleWatch -> {
                val b = ble
                if (b == null) {
                    hostReply(m.id, unsupported = "This device has no Bluetooth scanner.")
                } else {
                    b.watch(m)
                    // An empty object acknowledges the watch.
                    hostReply(m.id, buildJsonObject {})
                }
            }
            is PlayerApiHostMcpReply -> mcpWaiting.remove(m.id)?.invoke(m.message)
            else -> {}
        }
    }

    /**
     * Passes a control request to the page's MCP and answers it with the page's
     * reply, or with an error when the page is not ready or does not answer
     * within two seconds. Requests without an id get no reply.
     */
    internal fun onControl(conn: io.nats.client.Connection, msg: io.nats.client.Message) {
        // A body that is not valid JSON or not an object becomes an empty object, so it has no id:
        // when the page is ready it is still posted to the page but gets no reply.
        val request = runCatching {
            ProtocolJson.json
                .parseToJsonElement(String(msg.data, Charsets.UTF_8))
                .jsonObject
        }.getOrDefault(buildJsonObject {})

        // A child of the caller's trace, sent back on the reply.
        val traceparent = Trace.child(
            msg.headers?.getFirst("traceparent"),
        )

        fun reply(r: JsonObject) {
            // Without a reply subject nothing is sent. A failed publish is ignored.
            val to = msg.replyTo ?: return
            // The header is added only when a child trace could be made.
            val h = if (traceparent == null) null
                else io.nats.client.impl.Headers().add("traceparent", traceparent)
            runCatching {
                conn.publish(to, h, r.toString().toByteArray(Charsets.UTF_8))
            }
        }

        fun fail(code: Int, message: String) = reply(buildJsonObject {
            put("jsonrpc", "2.0")
            // As in JSON-RPC, the error carries the request's id, or null when the request has
            // none.
            put("id", request["id"] ?: JsonNull)
            put("error", buildJsonObject {
                put("code", code)
                put("message", message)
            })
        })

        // This check comes before the id check, so a request without an id is also answered with
        // this error when a reply subject is given.
        if (!controllerReady) {
            fail(ERR_NOT_READY, "The player is not ready.")
            return
        }

        // The shell numbers requests with its own counter, so two callers that use the same
        // JSON-RPC id never share a waiter.
        val id = "ctl-${++mcpIds}"
        platform.page.post(ShellPageHost(PlayerApiHostMcp(id, request)))

        if ((request["id"] ?: JsonNull) == JsonNull) return // Nobody is waiting for this one.

        // Answered with an error unless the page replies first.
        val deadline = scope.launch {
            delay(2_000L)
            // The entry is gone once the page has replied, so the error is sent only while the
            // request is still waiting.
            if (mcpWaiting.remove(id) != null) {
                fail(ERR_DEADLINE, "The player did not answer within 2 s.")
            }
        }
        // Exactly one answer goes out. Whichever side removes this entry first answers, and the
        // other finds nothing to remove.
        mcpWaiting[id] = {
            deadline.cancel()
            reply(it)
        }
    }

}

/** The page is not ready to take a control request. */
private const val ERR_NOT_READY = -32002

/** The page did not answer a control request in time. */
private const val ERR_DEADLINE = -32001
