/*
 * Serializable pair of a PlayerApiCommonBy and a since string, both required when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiStatusHeld(
    val by: PlayerApiCommonBy,
    val since: String
)
