/*
 * Three key storage kinds; kotlinx.serialization encodes each by its lowercase SerialName, not by
 * the constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PairingRequestKeyStorage {
    @SerialName("hardware") Hardware,
    @SerialName("software") Software,
    @SerialName("unknown") Unknown,
}
