/*
 * Serializable host message reporting one media item's playback state, position, duration and any
 * error.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding accepts input that leaves them out.
 */
@Serializable
@SerialName("host.mediaState")
data class PlayerApiHostMediaState(
    val mediaId: String,
    val state: PlayerApiHostMediaStateState,
    val at: Double,
    val positionMs: Double? = null,
    val durationMs: Double? = null,
    val error: PlayerApiHostMediaStateError? = null,
    val queued: Boolean? = null,
) : PlayerApiHost
