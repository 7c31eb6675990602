/*
 * Event announcing a new content manifest; previous defaults to null, so payloads without that
 * field still decode.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("content.updated")
data class PlayerApiEventContentUpdated(
    override val seq: Long,
    override val at: String,
    val manifest: String,
    val previous: String? = null,
) : PlayerApiEvent
