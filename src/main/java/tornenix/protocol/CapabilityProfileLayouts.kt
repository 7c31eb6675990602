/*
 * Serializable layout capability with a required budget and measured string; media and basis may
 * be absent from input and then become null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProfileLayouts(
    val budget: CapabilityProfileLayoutsBudget,
    val media: CapabilityProfileLayoutsMedia? = null,
    val measured: String,
    val basis: CapabilityProfileLayoutsBasis? = null,
)
