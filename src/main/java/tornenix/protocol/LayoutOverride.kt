package tornenix.protocol

import kotlinx.serialization.Serializable

/** Partial layout properties; unset fields stay null. */
@Serializable
public data class LayoutOverride(
    val frame: LayoutFrame? = null,
    val hidden: Boolean? = null,
)
