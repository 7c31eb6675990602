/*
 * Gives a GPIO leaf's optional mode, serialized as "state" or "trigger".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafGpioMode {
    @SerialName("state")
    State,
    @SerialName("trigger")
    Trigger,
}
