/*
 * Serializable record of optional fields, each defaulting to null so decoded input may omit any of
 * them; measure uses the SensorMapActiveMeasure enum.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapActive(
    val zones: List<Long>? = null,
    val atLeast: Long? = null,
    val product: String? = null,
    val tag: String? = null,
    val lifted: Boolean? = null,
    val button: Long? = null,
    val gesture: String? = null,
    val above: Double? = null,
    val below: Double? = null,
    val measure: SensorMapActiveMeasure? = null,
)
