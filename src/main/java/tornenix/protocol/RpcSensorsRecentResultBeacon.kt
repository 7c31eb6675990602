/*
 * A serializable beacon reading; only address, state and at must appear in input, and the other
 * fields default to null when missing.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcSensorsRecentResultBeacon(
    val address: String,
    val name: String? = null,
    val state: RpcSensorsRecentResultBeaconState,
    val rssi: Long? = null,
    val frame: BeaconFrame? = null,
    val batteryMv: Long? = null,
    val at: String,
)
