/*
 * Serializable parameters that carry a single brightness value, stored as a Long.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiParamsSetBrightness(val brightness: Long)
