/*
 * A PlayerApiHost subtype carrying an id string and a raw JSON object.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Polymorphic serialization tags this subtype with the name host.mcp.
 */
@SerialName("host.mcp")
@Serializable
data class PlayerApiHostMcp(
  val id: String,
  val message: JsonObject,
) : PlayerApiHost
