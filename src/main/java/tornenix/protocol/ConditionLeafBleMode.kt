/*
 * Lists the two modes a BLE condition leaf can take, written as lowercase "state" or "trigger"
 * when serialized.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafBleMode {
    @SerialName("state") State,
    @SerialName("trigger") Trigger,
}
