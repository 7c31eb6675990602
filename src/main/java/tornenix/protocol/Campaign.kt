/*
 * Serializable campaign record: id, version, tier and playlist items are required; other settings
 * are optional.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Null defaults let optional fields be missing when decoding; `when` uses ConditionSerializer.
 */
@Serializable
data class Campaign(
    val id: String,
    val version: Long,
    val kind: CampaignKind? = null,
    val tier: CampaignTier,
    val flight: CampaignFlight? = null,
    @Serializable(with = ConditionSerializer::class)
    val `when`: Condition? = null,
    val weight: CampaignWeight? = null,
    val rules: CampaignRules? = null,
    val adBreak: CampaignAdBreak? = null,
    val items: List<PlaylistEntry>,
)
