/*
 * Serializable record of a played ad: decision id and source are required, campaign id is
 * optional.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryPlayAd(
    val decisionId: String,
    val source: TelemetryPlayAdSource,
    val adCampaignId: String? = null,
)
