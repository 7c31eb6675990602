/*
 * Enum of sensor families, each pinned by @SerialName to a fixed lowercase wire string, so
 * renaming a constant leaves encoded data unchanged.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Coarse classification for filtering "all pickup sensors", "all presence
 * sensors", etc.
 */
@Serializable
enum class SensorFamily {
    /**
     * Decoding a family string not listed here fails under default kotlinx settings.
     */
    @SerialName("pickup") Pickup,
    @SerialName("presence") Presence,
    @SerialName("lidar") Lidar,
    @SerialName("rfid") Rfid,
    @SerialName("button") Button,
    @SerialName("gesture") Gesture,
    @SerialName("motion") Motion,
    @SerialName("light") Light,
    @SerialName("climate") Climate,
    @SerialName("camera") Camera,
    @SerialName("io") Io,
}
