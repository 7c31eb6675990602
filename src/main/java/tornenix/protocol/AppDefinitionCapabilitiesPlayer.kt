/*
 * Two-value serializable enum whose constants encode as the lowercase strings "read" and
 * "control".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AppDefinitionCapabilitiesPlayer {
    @SerialName("read") Read,
    @SerialName("control") Control
}
