/*
 * Holds a GPIO condition leaf, tagged "gpio" among ConditionLeaf types; pin and edge are required,
 * while mode and the millisecond timings default to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("gpio")
data class ConditionLeafGpio(
    val pin: Long,
    val edge: ConditionLeafGpioEdge,
    val mode: ConditionLeafGpioMode? = null,
    val holdMs: Long? = null,
    val cooldownMs: Long? = null,
    val debounceMs: Long? = null,
) : ConditionLeaf
