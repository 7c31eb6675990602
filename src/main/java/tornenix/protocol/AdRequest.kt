/*
 * Holds one ad request as a serializable value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding fails if v, requestId, campaignId or slotAt is missing, while any absent optional field
 * becomes null.
 */
@Serializable
public data class AdRequest(
    val v: Long,
    val requestId: String,
    val campaignId: String,
    val slotAt: String,
    val orientation: AdRequestOrientation? = null,
    val facts: AdRequestFacts? = null,
    val recent: List<AdRequestRecent>? = null,
    val reports: List<AdRequestReport>? = null,
)
