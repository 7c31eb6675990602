/*
 * Controller link kind, encoded as the SerialName strings serial or udp.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcSensorsRecentResultControllerTransport {
    @SerialName("serial")
    Serial,

    @SerialName("udp")
    Udp,
}
