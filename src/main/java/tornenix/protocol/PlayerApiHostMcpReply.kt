/*
 * Same fields as PlayerApiHostMcp, so only the serial name tells them apart.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Encoded and decoded under the name core.mcpReply.
 */
@SerialName("core.mcpReply")
@Serializable
data class PlayerApiHostMcpReply(
  val id: String,
  val message: JsonObject,
) : PlayerApiHost
