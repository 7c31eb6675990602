package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Telemetry heartbeat
 */
@Serializable
data class TelemetryHeartbeat(
    val v: Long,
    /** Tenant identifier. */
    val tenantId: String,
    /** Device identifier. */
    val deviceId: String,
    /** Timestamp of this heartbeat. */
    val ts: String,
    val seq: Long,
    val uptimeS: Long? = null,
    val cpuPct: Double? = null,
    val memPct: Double? = null,
    val tempC: Double? = null,
    val storage: TelemetryHeartbeatStorage? = null,
    val network: TelemetryHeartbeatNetwork? = null,
    val display: TelemetryHeartbeatDisplay? = null,
    val battery: TelemetryHeartbeatBattery? = null,
    val player: TelemetryHeartbeatPlayer? = null,
    val manifest: TelemetryHeartbeatManifest? = null,
    val peripherals: List<TelemetryHeartbeatPeripheral>? = null,
    val epaper: TelemetryHeartbeatEpaper? = null,
    val beacon: TelemetryHeartbeatBeacon? = null,
    val emergency: TelemetryHeartbeatEmergency? = null
)
