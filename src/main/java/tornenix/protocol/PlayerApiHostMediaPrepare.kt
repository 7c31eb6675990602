/*
 * Carries one request to prepare a media item: its blob, content type, placement box, stacking
 * order, playback flags and optional tracks and fit.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as PlayerApiHost, "host.mediaPrepare" serves as this subtype's
 * discriminator.
 */
@Serializable
@SerialName("host.mediaPrepare")
data class PlayerApiHostMediaPrepare(
    val id: Long,
    val mediaId: String,
    val blob: String,
    val contentType: String,
    val box: PlayerApiHostBox,
    val z: Long,
    val loop: Boolean,
    val muted: Boolean,
    val tracks: List<PlayerApiHostTrack>? = null,
    val fit: PlayerApiHostMediaPrepareFit? = null,
) : PlayerApiHost
