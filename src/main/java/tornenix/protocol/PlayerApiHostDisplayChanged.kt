/*
 * Serializable host message with serial name host.displayChanged, carrying one
 * PlayerApiCommonDisplay value.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.displayChanged")
public data class PlayerApiHostDisplayChanged(val display: PlayerApiCommonDisplay) : PlayerApiHost
