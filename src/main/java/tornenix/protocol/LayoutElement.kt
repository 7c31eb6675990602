package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * JSON picks the concrete subtype from a "type" field holding its serial name.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed interface LayoutElement
