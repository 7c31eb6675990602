package ai.tornenix.shell

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tornenix.protocol.DeviceState
import tornenix.protocol.DeviceStateImpressionsMode
import tornenix.protocol.PlayerApiHostSensing
import tornenix.protocol.PlayerApiHostSensingMode
import tornenix.protocol.PlayerApiHostSerialPorts
import tornenix.protocol.PlayerApiHostSerialWrite
import tornenix.protocol.ProtocolJson
import tornenix.protocol.RpcSensorsRecentResultBeacon
import tornenix.protocol.SensorMapControllerTransport
import tornenix.protocol.ShellPageState
import tornenix.protocol.ShellSettingsSensors

class Shell(
    internal val platform: Platform,
    // All shell work runs on this scope.
    private val scope: CoroutineScope,
) {
    internal val content = ContentStore(
        platform.storage,
        platform.exec,
        platform.refinementNet
            ?: object : RefinementNet {
                // No separate refinement fetcher: fetch through the display page's fetcher.
                override suspend fun get(url: String, auth: String?): RefinementResponse =
                    platform.display.fetch(url, auth).toRefinement()
            },
        CoroutineScope(Dispatchers.Default),
    )
    private val pageWatch = PageWatch(platform, scope)
    // Media capture for the page; cleared when the page is reloaded.
    private val mediaHost = MediaHost(platform, scope)
    // The UDP sensor-map controllers, configured from each state push.
    private val udp = UdpControllers(scope) { control.enqueue(sensorEvent(it)) }
    private val controllers = SerialSources(platform)
    // The serial controllers' relay: line writes, the controller list and the recent readings.
    internal val relay: SerialRelay =
        SerialRelay(scope) { control.enqueue(sensorEvent(it)) }
    // BLE state; absent when the feature is off.
    internal val ble: BleRelay? = platform.ble
    // The status scene's pin store: the pin is kept by the shell, not handed to the page.
    private val pins = ScreenPinStore(platform.storage)

    private var active: String? = null
    private var controllerReady = false
    private var hungNext = false
    private var latestState: DeviceState? = null
    private var pageReady = false
    private var pending: String? = null
    private var sensingMode: DeviceStateImpressionsMode? = null
    private var sensorsPending = false
    private var sensorsPosted = 0L
    private var verifyFailures = 0L

    companion object {
        // A manifest hash: 64 lowercase hex digits.
        private val HASH = Regex("^[0-9a-f]{64}$")
    }

    internal fun onStateValue(text: String) {
        val state = runCatching {
            ProtocolJson.deviceRead.decodeFromString(DeviceState.serializer(), text)
        }.getOrNull()
        // A push is taken only if it decodes, has version 0, a hash of 64 lowercase hex digits and
        // a blob URL with a {hash} placeholder; anything else only raises verifyFailures.
        if (state != null && state.v == 0L && HASH.matches(state.manifest.hash) && state.blobUrl.contains("{hash}")) {
            val shown = forPage(state)
            latestState = shown
            applySensing(state.impressions?.mode)
            applyControllers(state)
            // A fresh incoming download starts only for a hash that is neither pending nor active,
            // so a repeated push of the same manifest doesn't restart it.
            if (shown.manifest.hash != pending && shown.manifest.hash != active) {
                content.beginIncoming()
            }
            pending = shown.manifest.hash
            content.setTemplate(shown.blobUrl)
            // Before the page is ready, the state is only kept in latestState.
            if (pageReady) {
                platform.page.post(ShellPageState(shown))
            }
            return
        }
        verifyFailures += 1L
    }

    // The shell keeps the screen pin; the page gets the state without it.
    private fun forPage(state: DeviceState): DeviceState {
        // The pin is stored before the copy drops it.
        pins.keep(state.screenPin)
        return state.copy(screenPin = null)
    }

    private fun applySensing(mode: DeviceStateImpressionsMode?) {
        val sensors = this.platform.sensors
        // Does nothing without a sensors platform or when the mode is unchanged.
        if (sensors == null || mode == sensingMode) {
            return
        }
        // Recorded before apply, so a failed start is not retried for the same mode.
        sensingMode = mode
        platform.log("sensing: " + (mode?.name?.lowercase(Locale.ROOT) ?: "off"))
        runCatching {
            sensors.apply(
                if (mode != null) {
                    if (mode == DeviceStateImpressionsMode.Attention) "attention" else "presence"
                } else {
                    null
                },
            )
        }.exceptionOrNull()?.let { e ->
            platform.log("the sensors could not be ${if (mode == null) "stopped" else "started"}: ${e.message}")
        }
        // The host is told the mode even when apply failed.
        postSensing()
    }

    private fun applyControllers(state: DeviceState) {
        // Only UDP controllers are kept; a state without sensors configures none.
        udp.configure(
            (state.sensors?.controllers ?: emptyList())
                .filter { it.transport == SensorMapControllerTransport.Udp }
                .map { it.id to it.address },
        )
    }

    internal fun postBleState() {
        ble?.let { hostEvent(it.state()) }
    }

    internal fun postSerialPorts() {
        // A failed port listing is reported as no ports; at most 8 are sent.
        hostEvent(PlayerApiHostSerialPorts(runCatching { controllers.ports() }.getOrDefault(emptyList()).take(8)))
    }

    private fun serialWrite(m: PlayerApiHostSerialWrite) {
        scope.launch {
            runCatching {
                // The gap defaults to 75 ms and is clamped to 0..1000, so 5000 becomes 1000.
                relay.write(m.port, m.lines, (m.gapMs ?: 75L).coerceIn(0L, 1000L))
            }.fold(
                onSuccess = { written ->
                    hostReply(m.id, buildJsonObject { put("written", written) })
                },
                onFailure = { e ->
                    hostReply(m.id, message = e.message ?: "The lines could not be written.")
                },
            )
            // Runs after both success and failure, so the settings facet shows the latest
            // readings.
            sensorsChanged()
        }
    }

    // Posts the sensors settings facet at most once per 250 ms.
    internal fun sensorsChanged() {
        if (!sensorsPending && settingsMay()) {
            sensorsPending = true
            scope.launch {
                // Waits out the rest of the 250 ms window: posted at 1000 and called at 1100 waits
                // 150 ms, and past 1250 it posts at once. sensorsPending keeps this to one
                // scheduled post.
                delay((sensorsPosted + 250L - System.currentTimeMillis()).coerceAtLeast(0L))
                sensorsPending = false
                postSettingsSensors()
            }
        }
    }

    private fun postSettingsSensors() {
        val settings = platform.settings
        if (settings != null && settingsMay()) {
            val controllerList = relay.controllers()
            val recent = relay.last(20)
            val beacons: List<RpcSensorsRecentResultBeacon> = ble?.beacons() ?: emptyList()
            // Nothing is posted when all three lists are empty, and then sensorsPosted keeps its
            // old time.
            if (controllerList.isNotEmpty() || recent.isNotEmpty() || beacons.isNotEmpty()) {
                sensorsPosted = System.currentTimeMillis()
                // Beacons are sent as null rather than an empty list.
                settings.post(ShellSettingsSensors(controllerList, recent, beacons.takeIf { it.isNotEmpty() }))
            }
        }
    }

    internal fun postSensing() {
        val sensors = platform.sensors ?: return
        val mode = when (sensingMode) {
            null -> PlayerApiHostSensingMode.Off
            DeviceStateImpressionsMode.Presence -> PlayerApiHostSensingMode.Presence
            DeviceStateImpressionsMode.Attention -> PlayerApiHostSensingMode.Attention
        }
        hostEvent(PlayerApiHostSensing(mode, runCatching { sensors.sources() }.getOrDefault(emptyList()).take(8)))
    }

    /**
     * Readiness is cleared so no state is posted until the reloaded page reports ready.
     */
    private fun reloadPage() {
        mediaHost.clear()
        pageReady = false
        controllerReady = false
        active = null
        platform.page.reload()
    }

    // A reload after a crash counts as a hang.
    fun pageReloaded(crashed: Boolean = true): Job = scope.launch {
        pageReady = false
        controllerReady = false
        active = null
        pageWatch.ended()
        if (crashed) {
            hungNext = true
        }
    }

    fun pageLoadedByItself(): Job = scope.launch {
        platform.log("the page loaded again by itself; counted as a hang")
        hungNext = true
    }
}
