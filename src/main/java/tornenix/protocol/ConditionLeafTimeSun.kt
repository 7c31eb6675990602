/*
 * Condition leaf tagged "time.sun" pairing a sunrise or sunset event with a before or after
 * relation; offsetMin defaults to null, so decoding accepts input without it.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("time.sun")
@Serializable
data class ConditionLeafTimeSun(
    val event: ConditionLeafTimeSunEvent,
    val relation: ConditionLeafTimeSunRelation,
    val offsetMin: Long? = null,
) : ConditionLeaf
