/*
 * Picks the protocol field of ConditionLeafSerial; serialized data carries the lowercase names
 * below, not the enum names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafSerialProtocol {
    @SerialName("nexmosphere")
    Nexmosphere,

    @SerialName("generic")
    Generic,
}
