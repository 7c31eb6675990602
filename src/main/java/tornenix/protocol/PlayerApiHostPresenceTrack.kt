/*
 * Serializable track with a required id; looking and demographic default to null when omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostPresenceTrack(
	val id: String,
	val looking: Boolean? = null,
	val demographic: PlayerApiHostPresenceTrackDemographic? = null
)
