/*
 * Three serializable modes, encoded by their lowercase SerialName strings rather than by the
 * constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiResultsStatusMode {
    @SerialName("player")
    Player,

    @SerialName("preview")
    Preview,

    @SerialName("designer")
    Designer,
}
