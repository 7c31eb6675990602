/*
 * Four-value enum; @SerialName makes the serialized form lowercase, such as "epaper" for Epaper.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileClass {
    @SerialName("display") Display,
    @SerialName("epaper") Epaper,
    @SerialName("beacon") Beacon,
    @SerialName("virtual") Virtual
}
