/*
 * A serializable PlayerApiResults variant whose serial name, time.now, identifies it when
 * serialized polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("time.now")
@Serializable
data class PlayerApiResultsTimeNow(override val result: PlayerApiResultsTimeNow): PlayerApiResults
