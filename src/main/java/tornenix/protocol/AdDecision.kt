/*
 * Serializable record pairing a request id with decision and noAd parts, each optional and null
 * when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class AdDecision(
    val v: Long,
    val requestId: String,
    val decision: AdDecisionDecision? = null,
    val noAd: AdDecisionNoAd? = null,
)
