/*
 * Serializable record of the item playing in a zone; duration and position default to null when
 * absent from the data.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiStatusNowItem(
    val zone: String,
    val item: ItemRef,
    val blob: String,
    val contentType: String,
    val startedAt: String,
    val durationMs: Long? = null,
    val positionMs: Long? = null,
)
