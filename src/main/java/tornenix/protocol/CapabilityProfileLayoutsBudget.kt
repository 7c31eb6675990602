/*
 * Serializable budget of four required Long counts, with no default values.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProfileLayoutsBudget(
    val elements: Long,
    val animated: Long,
    val playlists: Long,
    val decoders: Long,
)
