/*
 * Serializable holder for a list of status items under the "now" key.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiResultsNow(
	val now: List<PlayerApiStatusNowItem>
)
