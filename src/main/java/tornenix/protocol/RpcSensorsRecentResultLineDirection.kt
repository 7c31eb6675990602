/*
 * Direction of a recent sensor line, serialized as lowercase "in" or "out".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcSensorsRecentResultLineDirection {
    @SerialName("in")
    In,
    @SerialName("out")
    Out,
}
