/*
 * Serializable result holding lists of controllers, lines and, optionally, beacons.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Input missing beacons still decodes, giving null.
 */
@Serializable
data class RpcSensorsRecentResult(
    val controllers: List<RpcSensorsRecentResultController>,
    val lines: List<RpcSensorsRecentResultLine>,
    val beacons: List<RpcSensorsRecentResultBeacon>? = null
)
