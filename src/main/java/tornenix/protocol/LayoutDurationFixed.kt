package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A fixed duration of [ms] milliseconds.
 */
@SerialName("fixed")
@Serializable
@JsonClassDiscriminator("kind")
data class LayoutDurationFixed(val ms: Long) : LayoutDuration
