package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Start this clip [offsetMs] after the previous clip starts. */
@Serializable
@SerialName("withPrevious")
data class LayoutClipStartWithPrevious(val offsetMs: Long? = null) : LayoutClipStart
