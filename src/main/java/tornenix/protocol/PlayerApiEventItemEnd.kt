/*
 * Models the item-end player event as a serializable data class implementing PlayerApiEvent.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "item.end" identifies this class in polymorphic encoding; element defaults to
 * null when absent.
 */
@Serializable
@SerialName("item.end")
data class PlayerApiEventItemEnd(
    override val seq: Long,
    override val at: String,
    override val zone: String,
    val item: ItemRef,
    val blob: String,
    val endedAt: String,
    val reason: PlayerApiEventItemEndReason,
    val element: String? = null           // optional
) : PlayerApiEvent
