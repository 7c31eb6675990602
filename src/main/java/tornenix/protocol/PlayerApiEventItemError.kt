/*
 * Error event for one item, adding a code and message to the shared PlayerApiEvent fields.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic type discriminator for this class when serialized as PlayerApiEvent.
 */
@SerialName("item.error")
@Serializable
public data class PlayerApiEventItemError(
    override val seq: Long,
    override val at: String,
    override val zone: String,
    val item: ItemRef,
    val blob: String,
    val code: String,
    val message: String,
) : PlayerApiEvent
