/*
 * Decoding accepts only the lowercase names, so "Monday" fails. Declaration order makes ordinal 0
 * Monday and ordinal 6 Sunday.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded as the lowercase day names; the constants follow java.time.DayOfWeek.
 */
@Serializable
enum class ConditionLeafTimeDaysOfWeekDay {
    @SerialName("monday") Monday,
    @SerialName("tuesday") Tuesday,
    @SerialName("wednesday") Wednesday,
    @SerialName("thursday") Thursday,
    @SerialName("friday") Friday,
    @SerialName("saturday") Saturday,
    @SerialName("sunday") Sunday,
}
