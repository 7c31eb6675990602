/*
 * Serializable ad decision carrying source, creative, duration and expiry.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be omitted when decoding.
 */
@Serializable
data class AdDecisionDecision(
    val id: String,
    val source: AdDecisionDecisionSource,
    val adCampaignId: String? = null,
    val categories: List<String>? = null,
    val creative: AdDecisionDecisionCreative,
    val durationS: Double,
    val expiresAt: String,
)
