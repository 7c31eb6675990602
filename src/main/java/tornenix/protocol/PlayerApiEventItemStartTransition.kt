/*
 * Serializable pair that holds the asked and the played transition, each either a cut or a
 * crossfade.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiEventItemStartTransition(
    val asked: PlayerApiEventItemStartTransitionAsked,
    val played: PlayerApiEventItemStartTransitionPlayed,
)
