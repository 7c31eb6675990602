/*
 * Serializable media capability record holding a layer count, an animation flag and a clip mode.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProfileLayoutsMedia(
    val layers: Long,
    val animates: Boolean,
    val clip: CapabilityProfileLayoutsMediaClip
)
