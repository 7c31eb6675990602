/*
 * Transport kinds for a controller, serialized as lowercase "serial" or "udp" rather than the
 * Kotlin constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SensorMapControllerTransport {
    @SerialName("serial")
    Serial,

    @SerialName("udp")
    Udp
}
