/*
 * Identifies a presence source by id and kind, both plain strings that are stored without any
 * checks.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostPresenceSource(
    @SerialName("id")
    public val id: String,
    @SerialName("kind")
    public val kind: String,
)
