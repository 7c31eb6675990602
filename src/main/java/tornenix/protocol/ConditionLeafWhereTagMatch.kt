/*
 * Two tag match modes, read and written as lowercase "any" and "all".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafWhereTagMatch {
    @SerialName("any") Any,
    @SerialName("all") All,
}
