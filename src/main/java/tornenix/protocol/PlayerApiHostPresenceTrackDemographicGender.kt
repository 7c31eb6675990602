/*
 * Enum constants serialize as the lowercase names set by SerialName, not their Kotlin names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostPresenceTrackDemographicGender {
	@SerialName("female")
	Female,

	@SerialName("male")
	Male,

	@SerialName("unknown")
	Unknown
}
