/*
 * Key storage kinds, encoded as their lowercase SerialName strings instead of the constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IdentityCsrRequestKeyStorage {
    @SerialName("hardware")
    Hardware,

    @SerialName("software")
    Software,

    @SerialName("unknown")
    Unknown,
}
