/*
 * Serializable payload holding one Long, encoded under the key volume, with no range check.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiParamsSetVolume(val volume: Long)
