/*
 * Serializes a host message, tagged "host.timeChanged" in polymorphic JSON, carrying why the time
 * changed.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.timeChanged")
public data class PlayerApiHostTimeChanged(val reason: PlayerApiHostTimeChangedReason) : PlayerApiHost
