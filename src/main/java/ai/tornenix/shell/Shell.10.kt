package ai.tornenix.shell

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import tornenix.protocol.ProtocolJson
import tornenix.protocol.RpcDeviceRecordParams
import tornenix.protocol.RpcDeviceScreenshotParams
import tornenix.protocol.RpcSensorsRecentResult

class Shell(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val dataDir: File,
    private val content: ContentStore,
    private val relay: SerialRelay,
    /** BLE advertisement relay; null where this device has none. */
    private val ble: BleRelay?,
) {
    companion object {
        val PAGE_READS = listOf(
            "sensors.temperature.local.indoor", "plants.soil_moisture.1",
            "sensors.crossbuck.reading",
            "sensors.presence.1",
        )
    }

    /**
     * Both stay null until rpcFor is first called.
     */
    private var rpc: RpcResponder? = null
    private var rpcStore: RpcStore? = null

    /** Builds the capability responder on first use. */
    private fun rpcFor(d: DeviceInfo): RpcResponder {
        // Built once and cached, so the DeviceInfo from the first call is used for every later
        // call, whatever is passed afterwards.
        rpc?.let { return it }
        val store = RpcStore(File(dataDir, "rpc.json"), d.deviceId)
        rpcStore = store
        val responder = RpcResponder(
            d.tenantId, d.deviceId, store, mapOf(
                "device.describe" to handler { describe(d) },
                "device.heartbeat" to handler {
                    buildJsonObject {
                        // With no heartbeat value the call is refused as internal instead of
                        // replying with a null sentAt.
                        put(
                            "sentAt",
                            heartbeat() ?: throw RpcRefusal("internal", "Not connected."),
                        )
                    }
                },
                "job.status" to handler { params -> store.jobStatus(params) },
                "player.restart" to object : MethodHandler {
                    override suspend fun run(params: JsonObject): JsonObject = buildJsonObject { put("restarting", true) }
                    // The reload is kept out of run(), which only builds the reply.
                    override suspend fun after() {
                        reloadPage()
                    }
                },
                "player.sync" to handler { syncNow() },
                "device.screenshot" to handler { params ->
                    val p = ProtocolJson.deviceRead
                        .decodeFromJsonElement(RpcDeviceScreenshotParams.serializer(), params)
                    screenshotNow(p)
                },
                "device.identify" to handler { params ->
                    identifyNow(
                        params["label"]!!.jsonPrimitive.content,
                        params["durationS"]?.jsonPrimitive?.long ?: 10,
                    )
                },
                // An empty beacon list is reported as absent.
                "sensors.recent" to handler {
                    // A device with no BLE relay also reports beacons as absent.
                    ProtocolJson.json.encodeToJsonElement(
                        RpcSensorsRecentResult.serializer(),
                        relay.recent().copy(beacons = ble?.beacons()?.takeIf { it.isNotEmpty() }),
                    )
                },
                "device.reboot" to object : MethodHandler {
                    override suspend fun run(params: JsonObject): JsonElement = buildJsonObject { put("rebooting", true) }
                    // The reboot is kept out of run(), which only builds the reply.
                    override suspend fun after() {
                        platform.reboot()
                    }
                },
                "device.factoryReset" to object : MethodHandler {
                    override suspend fun run(params: JsonObject): JsonElement {
                        // Resolving operations here refuses the call before it replies
                        // "resetting", rather than failing later in after() once success has been
                        // reported.
                        operations()
                        return buildJsonObject { put("resetting", true) }
                    }
                    override suspend fun after() {
                        operations().factoryReset()
                    }
                },
                "device.update" to object : MethodHandler {
                    override suspend fun run(params: JsonObject): JsonElement {
                        // Resolving operations here refuses the call before it replies "updating",
                        // rather than failing later in after() once success has been reported.
                        operations()
                        return buildJsonObject { put("updating", true) }
                    }
                    override suspend fun after() {
                        operations().update()
                    }
                },
                "device.record" to handler { params ->
                    val p = ProtocolJson.deviceRead.decodeFromJsonElement(
                        RpcDeviceRecordParams.serializer(), params)
                    recordNow(p)
                },
                "device.clearCache" to handler {
                    // Fetched once so the cooldown check and the clear act on the same Operations;
                    // a missing one is refused as unsupported before the cooldown is checked.
                    val operations = operations()
                    // Refused while the clear-cache cooldown is still running.
                    operations.reserveClearCache()?.let { remaining ->
                        throw RpcRefusal("busy",
                            "The box's caches may be cleared again in $remaining s.",
                            retryAfter(remaining))
                    }
                    // The clear runs on the IO dispatcher, and a negative result is reported as 0
                    // freed bytes.
                    buildJsonObject {
                        put("freedBytes",
                            withContext(Dispatchers.IO) { operations.clearCache() }
                                .coerceAtLeast(0)) }
                },
            ),
            scope,
            // Whether a method is available on this device.
            { name -> when (name) {
                "device.reboot" -> platform.canReboot
                "device.record" -> platform.operations?.canRecord == true
                "sensors.recent" -> true
                "device.update" -> platform.operations?.canUpdate == true
                "device.factoryReset" -> platform.operations?.canFactoryReset == true
                "device.clearCache" -> platform.operations?.canClearCache == true
                "device.screenshot" -> platform.screen != null
                else -> RpcSet.methods.getValue(name).requiredForDisplay
            } },
            ::sendReply,
        )
        rpc = responder
        return responder
    }

    /**
     * Wraps a plain block as a handler with no after() step.
     */
    private fun handler(block: suspend (JsonObject) -> JsonElement) = object : MethodHandler {
        override suspend fun run(params: JsonObject): JsonElement = block(params)
    }

    /**
     * Refuses as unsupported when the platform has no operations.
     */
    private fun operations(): Operations =
        platform.operations
            ?: throw RpcRefusal("unsupported", "This player no longer has its box's operations.")
}
