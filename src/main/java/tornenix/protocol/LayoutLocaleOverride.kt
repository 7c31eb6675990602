package tornenix.protocol

import kotlinx.serialization.Serializable

/** Partial layout properties overridden for one locale. */
@Serializable
public data class LayoutLocaleOverride(
    val frame: LayoutFrame? = null,
    val hidden: Boolean? = null,
    val fontSize: Double? = null,
    val source: LayoutSource? = null,
)
