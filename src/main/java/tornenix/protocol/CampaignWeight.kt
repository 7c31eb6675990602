package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * A campaign's weight in scheduling. Every term is optional.
 */
@Serializable
data class CampaignWeight(
    val shareOfVoice: Double? = null,
    val minEveryS: Long? = null,
    val exclusive: Boolean? = null,
    val fixedTimes: List<String>? = null
)
