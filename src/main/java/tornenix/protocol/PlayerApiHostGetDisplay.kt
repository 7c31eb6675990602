/*
 * Serializable host message with serial name host.getDisplay, holding a Long id.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.getDisplay")
public data class PlayerApiHostGetDisplay(val id: Long) : PlayerApiHost
