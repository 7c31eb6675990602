/*
 * Two-valued match mode whose serialized names are "is" and "isNot".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafTimeHolidayMatch {
    @SerialName("is") Is,
    @SerialName("isNot") IsNot,
}
