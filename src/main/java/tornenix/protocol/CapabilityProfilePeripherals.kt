/*
 * Holds optional peripheral fields, each defaulting to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProfilePeripherals(
    val serial: Boolean? = null,
    val gpioPins: Long? = null,
    val ble: Boolean? = null,
)
