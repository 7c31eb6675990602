/*
 * Host message carrying an ad request with a numeric id, tagged "host.adRequest".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.adRequest")
data class PlayerApiHostAdRequest(
    val id: Long,
    val request: AdRequest,
) : PlayerApiHost
