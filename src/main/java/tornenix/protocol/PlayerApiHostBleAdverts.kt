/*
 * Serializable host message holding a list of adverts, tagged host.bleAdverts.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.bleAdverts")
data class PlayerApiHostBleAdverts(
    val adverts: List<PlayerApiHostBleAdvert>
): PlayerApiHost
