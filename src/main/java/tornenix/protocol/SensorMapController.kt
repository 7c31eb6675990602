/*
 * Serializable controller record holding an id, a transport kind, and an address that defaults to
 * null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapController(
    val id: String,
    val transport: SensorMapControllerTransport,
    val address: String? = null
)
