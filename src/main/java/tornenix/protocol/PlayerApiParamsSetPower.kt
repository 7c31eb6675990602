/*
 * Serializable wrapper holding one power state, encoded under the key power.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiParamsSetPower(
    val power: PlayerApiParamsSetPowerPower,
)
