/*
 * Holds a pixel width and height; both are required, so decoding JSON without either one fails.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellPagePairingScreenDeviceResolution(
    val width: Long,
    val height: Long,
)
