/*
 * Two impression modes, which kotlinx serialization encodes as the lowercase SerialName strings
 * rather than the constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeviceStateImpressionsMode {
    @SerialName("presence")
    Presence,

    @SerialName("attention")
    Attention
}
