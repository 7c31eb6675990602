/*
 * Frame formats selectable for an active beacon; SerialName maps each constant to its lowercase,
 * hyphenated wire string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SensorMapBeaconActiveFrame {
    @SerialName("ibeacon")
    Ibeacon,

    @SerialName("eddystone-uid")
    EddystoneUid,

    @SerialName("altbeacon")
    Altbeacon,

    @SerialName("any")
    Any,
}
