/*
 * Serializable optional campaign limits; each field defaults to null, so an absent key decodes as
 * null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CampaignRules(
    val separationS: Long? = null,
    val maxPerHour: Long? = null,
    val separateFrom: List<String>? = null,
)
