/*
 * Serializable pair of width and height describing a maximum resolution.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProfileMaxResolution(val width: Long, val height: Long)
