package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPageEmergencyReport
import tornenix.protocol.TelemetryHeartbeat
import tornenix.protocol.TelemetryHeartbeatBattery
import tornenix.protocol.TelemetryHeartbeatDisplay
import tornenix.protocol.TelemetryHeartbeatDisplayPower
import tornenix.protocol.TelemetryHeartbeatEmergency
import tornenix.protocol.TelemetryHeartbeatManifest
import tornenix.protocol.TelemetryHeartbeatNetwork
import tornenix.protocol.TelemetryHeartbeatNetworkType
import tornenix.protocol.TelemetryHeartbeatPlayer
import tornenix.protocol.TelemetryHeartbeatPlayerManagement
import tornenix.protocol.TelemetryHeartbeatPlayerShell
import tornenix.protocol.TelemetryHeartbeatStorage

/**
 * The device shell: holds the broker connection and manifest state and publishes telemetry
 * heartbeats with a measured round-trip latency.
 */
class Shell(
    private val platform: Platform,
    private val relay: SerialRelay,
    private val ble: BleRelay?,
) {

    private val content = ContentStore(platform)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val startedAt = System.currentTimeMillis()
    private val latencyMs = AtomicReference<Double?>()
    private val measuringLatency = AtomicBoolean(false)

    private var device: DeviceInfo? = null
    private var natsConnection: Connection? = null

    private var pending: String? = null
    private var active: String? = null
    private var lastSyncAt: String? = null
    private var verifyFailures = 0L
    private var seq = 0L
    private var emergencyReport: ShellPageEmergencyReport? = null

    // ─── telemetry ──────────────────────────────────────────────────────────

    /**
     * Publishes one heartbeat on `tel.dev.<deviceId>.heartbeat` and returns its timestamp, or null
     * when there is no device or no connected broker.
     */
    fun heartbeat(): String? {
        val nc = natsConnection ?: return null
        val device = this.device ?: return null
        if (nc.status != Connection.Status.CONNECTED) return null
        // A failing sampler falls back to an empty Sample so the heartbeat is still sent.
        val sample = runCatching { platform.samplers.sample(content.directory) }.getOrDefault(Sample())
        val state = runCatching { platform.display.get() }.getOrNull()
        val now = Instant.now().toString()
        // getAndSet clears the sample, so each latency reading goes out in one heartbeat only;
        // heartbeats sent before the next reading completes carry no latency.
        val latency = latencyMs.getAndSet(null)
        val rate = content.rate.take()
        val tenantId = device.tenantId
        val deviceId = device.deviceId
        // Incremented only once a heartbeat is being built; the early returns above leave it
        // unchanged.
        val sequence = ++seq
        // Integer division truncates, e.g. 125,900 ms is reported as 125 s.
        val uptimeSec = (System.currentTimeMillis() - startedAt) / 1000L
        val storage = TelemetryHeartbeatStorage(
            sample.storageTotalBytes,
            sample.storageFreeBytes,
            content.blobCount().toLong(),
            content.contentBytes(),
        )
        // The network block is omitted when type, latency and rate are all null; a signal strength
        // alone does not include it.
        val network = if (sample.networkType == null && latency == null && rate == null) {
            null
        } else {
            val type = when (sample.networkType) {
                null -> null
                "wifi" -> TelemetryHeartbeatNetworkType.Wifi
                "cellular" -> TelemetryHeartbeatNetworkType.Cellular
                "ethernet" -> TelemetryHeartbeatNetworkType.Ethernet
                else -> TelemetryHeartbeatNetworkType.Other
            }
            TelemetryHeartbeatNetwork(type, sample.rssiDbm?.toLong(), latency, rate)
        }
        val display = state?.let {
            TelemetryHeartbeatDisplay(
                power = when (it.power) {
                    "on" -> TelemetryHeartbeatDisplayPower.On
                    "standby" -> TelemetryHeartbeatDisplayPower.Standby
                    else -> TelemetryHeartbeatDisplayPower.Unknown
                },
                brightness = it.brightness?.toDouble(),
            )
        }
        val battery = if (sample.batteryPct == null && sample.batteryCharging == null) {
            null
        } else {
            TelemetryHeartbeatBattery(sample.batteryPct, sample.batteryCharging)
        }
        // Unrecognised management values are reported as null.
        val management = when (platform.management) {
            "device-owner" -> TelemetryHeartbeatPlayerManagement.DeviceOwner
            "vendor" -> TelemetryHeartbeatPlayerManagement.Vendor
            "none" -> TelemetryHeartbeatPlayerManagement.None
            "managed" -> TelemetryHeartbeatPlayerManagement.Managed
            else -> null
        }
        val player = TelemetryHeartbeatPlayer(
            TelemetryHeartbeatPlayerShell.Android,
            platform.shellVersion,
            platform.coreVersion,
            management,
            platform.shellBuild,
            platform.shellCommit,
        )
        val active = this.active
        // a pending manifest is only reported while it differs from the active one
        val manifest = TelemetryHeartbeatManifest(
            active,
            pending?.takeIf { it != active },
            lastSyncAt,
            verifyFailures,
        )
        // A null relay list counts as empty, and the field is null rather than an empty list when
        // nothing is attached.
        val peripherals = ((relay.peripherals() ?: emptyList()) + listOfNotNull(ble?.peripheral()))
            .takeIf { it.isNotEmpty() }
        val emergency = emergencyReport?.let {
            TelemetryHeartbeatEmergency(it.held, it.shown, it.refused)
        }
        val heartbeat = TelemetryHeartbeat(
            0L, tenantId, deviceId, now, sequence, uptimeSec, sample.cpuPct, sample.memPct, sample.tempC,
            storage, network, display, battery, player, manifest, peripherals,
            emergency = emergency,
        )
        // Publish failures are swallowed; the sequence number is still consumed and the timestamp
        // still returned.
        runCatching {
            nc.publish(
                "tel.dev." + device.deviceId + ".heartbeat",
                ProtocolJson.json.encodeToString(TelemetryHeartbeat.serializer(), heartbeat)
                    .toByteArray(Charsets.UTF_8),
            )
        }
        // Measured after publishing, so this heartbeat carries the previous reading and the new
        // one feeds the next.
        measureLatency(nc)
        return now
    }

    /** Measures the broker round trip once at a time; the result feeds the next heartbeat. */
    private fun measureLatency(conn: Connection) {
        // Only one round-trip probe runs at a time; heartbeats sent while one is in flight skip
        // measuring.
        if (!measuringLatency.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            try {
                // On timeout no value is stored, and the next heartbeat reports no latency.
                val rtt = withTimeoutOrNull(5000L) { conn.RTT() }
                // The reading is dropped if the connection was replaced during the probe, so it
                // never describes a different broker session.
                if (rtt != null && natsConnection === conn) {
                    // Nanoseconds to whole milliseconds, e.g. 12,600,000 ns becomes 12.6 and
                    // rounds to 13.0.
                    latencyMs.set(Math.round(rtt.toNanos() / 1e6).toDouble())
                }
            } finally {
                // Cleared in finally so a thrown or timed-out probe cannot block later
                // measurements.
                measuringLatency.set(false)
            }
        }
    }

    companion object {
        val PAGE_READS: List<String> = listOf(
            "campaigns", "layouts", "dataConditions", "validity", "tableFilters", "ads", "screenPin", "emergency",
        )
    }
}
