/*
 * Serializable playback settings for a layout.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so keys absent from the input decode as null.
 */
@Serializable
data class LayoutPlayback(
    val fit: LayoutPlaybackFit? = null,
    val background: LayoutColor? = null,
    val imageDurationMs: Long? = null,
    val transition: LayoutPlaybackTransition? = null,
    val order: LayoutPlaybackOrder? = null,
    val onEnd: LayoutPlaybackOnEnd? = null,
    val muted: Boolean? = null,
)
