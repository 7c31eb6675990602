/*
 * Holds a host presence message: a source, the time in "at" kept as an unparsed String, and a list
 * of tracks.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a PlayerApiHost is serialized polymorphically, this name is the value that marks a presence
 * message.
 */
@SerialName("host.presence")
@Serializable
data class PlayerApiHostPresence(
    @SerialName("source")
    public val source: PlayerApiHostPresenceSource,
    @SerialName("at")
    public val at: String,
    @SerialName("tracks")
    public val tracks: List<PlayerApiHostPresenceTrack>,
) : PlayerApiHost
