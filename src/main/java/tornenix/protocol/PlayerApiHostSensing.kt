/*
 * Host message carrying a sensing mode and a list of sources, serialized under the name
 * "host.sensing".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.sensing")
public data class PlayerApiHostSensing(
    val mode: PlayerApiHostSensingMode,
    val sources: List<PlayerApiHostSensingSource>,
) : PlayerApiHost
