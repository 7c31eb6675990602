/*
 * Serializable emergency state: a showing value and a required message list.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiCommonEmergency(
    val showing: PlayerApiCommonEmergencyShowing,
    val messages: List<PlayerApiCommonEmergencyFact>,
)
