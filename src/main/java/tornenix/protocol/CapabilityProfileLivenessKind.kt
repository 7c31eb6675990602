/*
 * Liveness kinds; each one is encoded as the lowercase name set by its SerialName annotation.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileLivenessKind {
    @SerialName("heartbeat")
    Heartbeat,
    @SerialName("sleeping")
    Sleeping,
    @SerialName("none")
    None,
}
