/*
 * Serializable condition leaf holding two unparsed string bounds, tagged "time.range" when encoded
 * polymorphically as a ConditionLeaf.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("time.range")
@Serializable
data class ConditionLeafTimeRange(val from: String, val to: String) : ConditionLeaf
