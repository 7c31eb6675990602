package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Time now.
 */
@SerialName("time.now")
@Serializable
data class PlayerApiParamsTimeNow(val arguments: PlayerApiParamsEmpty): PlayerApiParams
