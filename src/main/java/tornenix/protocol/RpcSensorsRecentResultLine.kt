/*
 * Serializable record of one recent port line; direction is null when input omits it.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcSensorsRecentResultLine(
    val at: String,
    val port: String,
    val line: String,
    val direction: RpcSensorsRecentResultLineDirection? = null,
)
