/*
 * One controller's port, transport, state and channels; problem may be absent from input, and then
 * defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcSensorsRecentResultController(
    val port: String,
    val transport: RpcSensorsRecentResultControllerTransport,
    val state: RpcSensorsRecentResultControllerState,
    val problem: String? = null,
    val channels: List<TelemetryHeartbeatPeripheralChannel>,
)
