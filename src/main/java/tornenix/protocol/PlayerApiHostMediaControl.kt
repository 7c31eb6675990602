/*
 * Serializable host message, named host.mediaControl, applying one action to one media item;
 * positionMs may be omitted.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.mediaControl")
data class PlayerApiHostMediaControl(
    val id: Long,
    val mediaId: String,
    val action: PlayerApiHostMediaControlAction,
    val positionMs: Double? = null,
) : PlayerApiHost
