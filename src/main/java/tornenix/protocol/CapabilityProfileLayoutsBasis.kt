/*
 * Serializable two-value basis; each constant is written as the lowercase name given by its
 * SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileLayoutsBasis {
    @SerialName("measured")
    Measured,

    @SerialName("estimated")
    Estimated,

}
