package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Only fire when the audience is one of these. */
@Serializable
@SerialName("where.audience")
data class ConditionLeafWhereAudience(
    val audiences: List<String>,
) : ConditionLeaf
