/*
 * Serializable enum of three modes; kotlinx.serialization reads and writes each one as its
 * lowercase SerialName string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AppDefinitionMobileMode {
    @SerialName("render")
    Render,
    @SerialName("snapshot")
    Snapshot,
    @SerialName("hidden")
    Hidden
}
