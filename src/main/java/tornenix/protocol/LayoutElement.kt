/*
 * Defines the shared shape of serializable layout nodes; in JSON, the "type" field chooses which
 * sealed implementation is decoded.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface LayoutElement {
    val id: String
    val name: String?
    val frame: LayoutFrame
    val hidden: Boolean?
    val translate: Boolean? get() = null
    val opacity: Double? get() = null
    val clip: Boolean? get() = null
    val children: List<LayoutElement>? get() = null
}
