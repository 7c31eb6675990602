package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Start this clip [offsetMs] after the previous clip ends. */
@Serializable
@SerialName("afterPrevious")
data class LayoutClipStartAfterPrevious(val offsetMs: Long? = null) : LayoutClipStart
