/*
 * Lists the edges or levels a GPIO leaf can match, each serialized under its lowercase name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafGpioEdge {
    @SerialName("press")
    Press,
    @SerialName("release")
    Release,
    @SerialName("high")
    High,
    @SerialName("low")
    Low,
}
