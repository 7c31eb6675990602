package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Per-peripheral snapshot embedded in heartbeat payload.
 */
@Serializable
data class TelemetryHeartbeatPeripheral(
    /** Peripheral id. */
    val id: String,
    /** Peripheral kind. */
    val kind: TelemetryHeartbeatPeripheralKind,

    val status: TelemetryHeartbeatPeripheralStatus,

    /** Protocol for this peripheral. */
    val protocol: TelemetryHeartbeatPeripheralProtocol? = null,
    /** Channel list for this peripheral. */
    val channels: List<TelemetryHeartbeatPeripheralChannel>? = null,
    /** Recent beacons list. */
    val beacons: List<RpcSensorsRecentResultBeacon>? = null
)
