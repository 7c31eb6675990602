/*
 * Holds one app element of a layout for kotlinx.serialization; optional fields default to null, so
 * input may leave them out, and props stays as untyped JSON.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When a LayoutElement is decoded polymorphically, the type value "app" selects this class.
 */
@Serializable
@SerialName("app")
data class LayoutAppElement(
    override val id: String,
    override val name: String? = null,
    override val frame: LayoutFrame,
    override val hidden: Boolean? = null,
    override val translate: Boolean? = null,
    val app: LayoutItemVersion,
    val sensors: List<String>? = null,
    val appInfo: LayoutAppElementAppInfo? = null,
    val props: JsonObject? = null,
    val binding: LayoutAppElementBinding? = null,
) : LayoutElement
