/*
 * Serializable display state: required power mode, optional brightness that defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiCommonDisplay(
    val power: PlayerApiCommonDisplayPower,
    val brightness: Long? = null,
)
