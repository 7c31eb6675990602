/*
 * Serializable record of one BLE advertisement; the manufacturer and service lists default to
 * null, so input may omit them.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostBleAdvert(
    val address: String,
    val rssi: Long,
    val at: String,
    val manufacturer: List<PlayerApiHostBleAdvertManufacturer>? = null,
    val service: List<PlayerApiHostBleAdvertService>? = null
)
