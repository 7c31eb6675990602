/*
 * Models an app failure event for the player API, with a required item and reason and optional
 * details that default to null.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the event is serialized polymorphically, "app.failed" is its type tag.
 */
@Serializable
@SerialName("app.failed")
data class PlayerApiEventAppFailed(
  override val seq: Long,
  override val at: String,
  val item: ItemRef,
  val app: String? = null,
  val element: String? = null,
  val reason: PlayerApiEventAppFailedReason,
  val error: String? = null,
) : PlayerApiEvent
