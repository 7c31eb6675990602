/*
 * Serializable record of slotS, leadS and an optional creatives list that defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CampaignAdBreak(
    val slotS: Long,
    val leadS: Long,
    val creatives: List<ItemRef>? = null,
)
