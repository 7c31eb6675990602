/*
 * Event subtype whose JSON "type" is "app.command", holding a command name, an optional JSON
 * argument and a by value.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@SerialName("app.command")
@Serializable
data class PlayerApiEventAppCommand(
  override val seq: Long,
  override val at: String,
  val name: String,
  @Serializable(with = JsonValueKeepNull::class)
  val argument: JsonElement? = null,
  val by: PlayerApiCommonBy,
) : PlayerApiEvent
