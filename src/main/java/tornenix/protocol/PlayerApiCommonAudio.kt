/*
 * Serializable audio state pairing a volume number with a muted flag.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiCommonAudio(
    val volume: Long,
    val muted: Boolean,
)
