/*
 * Relation chosen by ConditionLeafTimeSun, serialized as "before" or "after" instead of the
 * constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafTimeSunRelation {
    @SerialName("before") Before,
    @SerialName("after") After,
}
