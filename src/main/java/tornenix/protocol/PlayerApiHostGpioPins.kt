/*
 * Carries a list of pin and value pairs, serialized under the name host.gpioPins as a
 * PlayerApiHost.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.gpioPins")
public data class PlayerApiHostGpioPins(
    public val pins: List<PlayerApiHostGpioPinsPin>
) : PlayerApiHost
