package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Start this clip at an absolute [ms] time. */
@Serializable
@SerialName("at")
data class LayoutClipStartAt(val ms: Long) : LayoutClipStart
