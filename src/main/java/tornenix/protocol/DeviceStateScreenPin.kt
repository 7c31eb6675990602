/*
 * Serializable screen PIN record holding algorithm name, salt, iteration count and hash, all
 * required.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStateScreenPin(
    val alg: String,
    val salt: String,
    val iterations: Long,
    val hash: String
)
