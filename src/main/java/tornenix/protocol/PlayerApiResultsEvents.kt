/*
 * Serializable list of PlayerApiEvent entries plus a Long next; unlike the display results, it is
 * not a PlayerApiResults subtype.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiResultsEvents(
    val events: List<PlayerApiEvent>,
    val next: Long,
)
