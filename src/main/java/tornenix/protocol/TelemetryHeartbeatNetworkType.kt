/*
 * Network kinds a heartbeat can report; each serializes as its lowercase SerialName rather than
 * its constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetryHeartbeatNetworkType {
    @SerialName("ethernet") Ethernet,
    @SerialName("wifi") Wifi,
    @SerialName("cellular") Cellular,
    @SerialName("other") Other
}
