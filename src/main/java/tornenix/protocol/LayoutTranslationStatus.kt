/*
 * Serializable translation states, each stored in serialized form as its lowercase SerialName:
 * machine, edited or reviewed.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutTranslationStatus {
    @SerialName("machine")
    Machine,

    @SerialName("edited")
    Edited,

    @SerialName("reviewed")
    Reviewed,
}
