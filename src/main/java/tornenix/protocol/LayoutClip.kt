package tornenix.protocol

import kotlinx.serialization.Serializable

/** Clip production block. */
@Serializable
public data class LayoutClip(
    val element: String,
    val kind: LayoutClipKind,
    val preset: String,
    val start: LayoutClipStart,
    val durationMs: Long,
    val easing: String? = null,
    val staggerMs: Long? = null,
    val lanes: List<LayoutLane>? = null,
)
