/*
 * Serializable pair of optional start and end strings, each null when omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CampaignFlight(
    val start: String? = null,
    val end: String? = null,
)
