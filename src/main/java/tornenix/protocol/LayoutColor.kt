package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * A color paint. [value] holds the color string.
 *
 * If the color is bound to a theme token, [token] carries the palette key (e.g. `"Primary"`).
 */
@Serializable
data class LayoutColor(
    val value: String,
    val token: String? = null,
) : LayoutPaint
