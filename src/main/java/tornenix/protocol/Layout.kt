package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * A remote screen: responsive profiles, elements, overrides, translations, animation.
 */
@Serializable
data class Layout(
    val v: Long,
    val name: String? = null,
    val sourceLocale: String? = null,
    val kit: String? = null,
    val profiles: List<LayoutProfile>,
    val elements: List<LayoutElement>,
    val background: LayoutPaint? = null,
    val overrides: Map<String, Map<String, LayoutOverride>>? = null,
    val locales: Map<String, LayoutLocaleContent>? = null,
    val animation: LayoutAnimation? = null,
    /** Font files used by text. */
    val fonts: List<LayoutFontFile>? = null,
)
