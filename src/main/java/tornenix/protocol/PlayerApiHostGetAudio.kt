/*
 * Serializable host message with serial name host.getAudio, holding a Long id.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.getAudio")
public data class PlayerApiHostGetAudio(val id: Long) : PlayerApiHost
