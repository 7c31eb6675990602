/*
 * Serializable locale payload whose five fields all default to null, so decoding accepts input
 * where any of them is absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutLocaleContent(
    val direction: LayoutLocaleContentDirection? = null,
    val mirrored: Boolean? = null,
    val strings: Map<String, LayoutTranslation>? = null,
    val bindings: Map<String, LayoutLocaleBinding>? = null,
    val overrides: Map<String, LayoutLocaleOverride>? = null
)
