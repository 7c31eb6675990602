/*
 * Event carrying the new connection state, identified as "connection.changed" when PlayerApiEvent
 * values are serialized polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("connection.changed")
data class PlayerApiEventConnectionChanged(
    override val seq: Long,
    override val at: String,
    val connection: PlayerApiCommonConnection,
) : PlayerApiEvent
