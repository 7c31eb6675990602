package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * One recent ad request.
 */
@Serializable
data class AdRequestRecent(
    val at: String,
    val decisionId: String? = null,
    val adCampaignId: String? = null,
    val categories: List<String>? = null,
)
