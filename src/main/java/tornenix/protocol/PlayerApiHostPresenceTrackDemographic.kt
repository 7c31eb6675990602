/*
 * Gender is required when decoding; ageGroup is optional and null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostPresenceTrackDemographic(
	val gender: PlayerApiHostPresenceTrackDemographicGender,
	val ageGroup: Long? = null
)
