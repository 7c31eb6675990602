/*
 * Holds the styling for a run of text as a serializable value: font, size and color are required,
 * and every other attribute is optional and null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Input may omit the defaulted fields when decoding, but omitting font, size or color makes
 * decoding fail.
 */
@Serializable
data class LayoutTextStyle(
    val font: LayoutFont,
    val size: Double,
    val color: LayoutColor,
    val background: LayoutColor? = null,
    val align: LayoutTextStyleAlign? = null,
    val verticalAlign: LayoutTextStyleVerticalAlign? = null,
    val lineHeight: Double? = null,
    val opacity: Double? = null,
    val decoration: List<LayoutTextStyleDecoration>? = null,
    val transform: LayoutTextStyleTransform? = null,
    val letterSpacing: Double? = null,
    val shadow: LayoutTextShadow? = null,
)
