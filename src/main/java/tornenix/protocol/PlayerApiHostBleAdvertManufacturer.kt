/*
 * Serializable manufacturer-data entry: a numeric company id and its data string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostBleAdvertManufacturer(
    val company: Long,
    val data: String
)
