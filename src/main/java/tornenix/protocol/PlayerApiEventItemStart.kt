package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `item.start` event: an item starts playing.
 */
@SerialName("item.start")
@Serializable
data class PlayerApiEventItemStart(
  override val seq: Long,
  override val at: String,
  override val zone: String,
  val item: ItemRef,
  val blob: String,
  val contentType: String,
  val startedAt: String,
  val durationMs: Long? = null,
  /** Optional transition into this item. */
  val transition: PlayerApiEventItemStartTransition? = null,
  /** Optional id of the element to use as this item's visual. */
  val element: String? = null,
) : PlayerApiEvent
