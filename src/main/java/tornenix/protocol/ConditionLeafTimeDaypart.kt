package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Matches if the current time falls within a named daypart.
 */
@SerialName("time.daypart")
@Serializable
data class ConditionLeafTimeDaypart(
    val name: String,
) : ConditionLeaf
