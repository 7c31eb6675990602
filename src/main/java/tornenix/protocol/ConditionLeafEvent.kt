/*
 * Event condition leaf, written under the type name "event" when serialized as a ConditionLeaf.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("event")
data class ConditionLeafEvent(
  val source: ConditionLeafEventSource,
  val name: String,
  val mode: ConditionLeafEventMode? = null,
  val holdMs: Long? = null,
  val cooldownMs: Long? = null,
  val debounceMs: Long? = null,
) : ConditionLeaf
