/*
 * Serializable no-ad result; a missing message decodes as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdDecisionNoAd(
    val reason: AdDecisionNoAdReason,
    val message: String? = null,
)
