/*
 * Describes a text element in a layout, tagged "text" so that polymorphic LayoutElement decoding
 * selects this class.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so they can be omitted on decode; bind is read and written
 * through LayoutBindingSerializer.
 */
@Serializable
@SerialName("text")
public data class LayoutTextElement(
    override val id: String,
    override val name: String? = null,
    override val frame: LayoutFrame,
    override val hidden: Boolean? = null,
    override val translate: Boolean? = null,
    public val text: String,
    public val style: LayoutTextStyle,
    @Serializable(with = LayoutBindingSerializer::class)
    public val bind: LayoutBinding? = null,
) : LayoutElement
