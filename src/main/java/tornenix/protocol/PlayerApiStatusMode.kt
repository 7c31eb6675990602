/*
 * Serializable enum with three modes.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiStatusMode {
    /**
     * SerialName fixes each constant's lowercase serialized string, so renaming a constant leaves
     * the serialized form unchanged.
     */
    @SerialName("player") Player,
    @SerialName("preview") Preview,
    @SerialName("designer") Designer
}
