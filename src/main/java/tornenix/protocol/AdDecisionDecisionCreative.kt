/*
 * Serializable ad creative whose item and bought parts both default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdDecisionDecisionCreative(
    val item: ItemRef? = null,
    val bought: AdDecisionDecisionCreativeBought? = null,
)
