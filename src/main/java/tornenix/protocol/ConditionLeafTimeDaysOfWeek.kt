package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Matches if the current day is one of [days].
 */
@SerialName("time.daysOfWeek")
@Serializable
data class ConditionLeafTimeDaysOfWeek(
    val days: List<ConditionLeafTimeDaysOfWeekDay>,
) : ConditionLeaf
