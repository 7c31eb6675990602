package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * `auto` duration.
 */
@SerialName("auto")
@Serializable
@JsonClassDiscriminator("kind")
data object LayoutDurationAuto : LayoutDuration
