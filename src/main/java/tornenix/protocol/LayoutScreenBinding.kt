/*
 * Serializable LayoutBinding holding a source string, one screen field, and optional fallback and
 * key strings.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class LayoutScreenBinding(
    public val source: String,
    public val field: LayoutScreenBindingField,
    public val fallback: String? = null,
    public val key: String? = null,
) : LayoutBinding
