package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Matches if today's date is (or isn't) a holiday.
 */
@SerialName("time.holiday")
@Serializable
data class ConditionLeafTimeHoliday(
    val calendar: String? = null,
    val match: ConditionLeafTimeHolidayMatch,
) : ConditionLeaf
