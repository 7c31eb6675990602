package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial port input.
 *
 * @property input symbolic ID of the serial input
 * @property protocol raw serial or Nexmosphere protocol
 * @property event event label to match
 * @property mode 'trigger' for events, 'state' for continuous boolean
 * @property holdMs minimum duration the state must be held before triggering
 * @property cooldownMs dead time after an activation
 * @property debounceMs minimum stable duration before a state change is accepted
 */
@Serializable
@SerialName("serial")
data class ConditionLeafSerial(
    val input: String,
    val protocol: ConditionLeafSerialProtocol? = null,
    val event: String? = null,
    val mode: ConditionLeafSerialMode? = null,
    val holdMs: Long? = null,
    val cooldownMs: Long? = null,
    val debounceMs: Long? = null,
) : ConditionLeaf
