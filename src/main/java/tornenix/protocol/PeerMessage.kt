package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * A named event sent to other players; a "peer" event condition matches on its name.
 */
@Serializable
data class PeerMessage(
    val to: PeerMessageTo,
    val name: String,
)
