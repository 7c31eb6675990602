/*
 * Serializable host message tagged host.bleState, carrying a state and optional problem text.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because problem defaults to null, input that omits it still decodes.
 */
@Serializable
@SerialName("host.bleState")
data class PlayerApiHostBleState(
    val state: PlayerApiHostBleStateState,
    val problem: String? = null,
): PlayerApiHost
