/*
 * Serializable font description in which only family is required; weight, style and token default
 * to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutFont(
    val family: String,
    val weight: Long? = null,
    val style: LayoutFontStyle? = null,
    val token: String? = null,
)
