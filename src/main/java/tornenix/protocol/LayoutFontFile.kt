/*
 * Serializable font file record whose four fields, including the blob string, must all be present.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutFontFile(
    val family: String,
    val weight: Long,
    val style: LayoutFontFileStyle,
    val blob: String,
)
