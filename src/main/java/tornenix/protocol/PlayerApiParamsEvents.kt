package tornenix.protocol

import kotlinx.serialization.Serializable

/** Arguments for [PlayerApiParamsPlayerEvents]. */
@Serializable
data class PlayerApiParamsEvents(
    // event id to return events after, or null for no lower bound
    val after: Long? = null,
    // how many events to return, or null to leave it unspecified
    val limit: Long? = null,
)
