package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * `untilPlaylistEnds` duration, tied to the named [element].
 */
@SerialName("untilPlaylistEnds")
@Serializable
@JsonClassDiscriminator("kind")
data class LayoutDurationUntilPlaylistEnds(val element: String) : LayoutDuration
