/*
 * A PlayerApiHost variant tagged "core.sensors" that carries recent controller results and,
 * optionally, beacon results, which are null when absent from the input.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("core.sensors")
data class PlayerApiHostSensors(
    val controllers: List<RpcSensorsRecentResultController>,
    val beacons: List<RpcSensorsRecentResultBeacon>? = null,
) : PlayerApiHost
