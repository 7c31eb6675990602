/*
 * Serializable pairing view tagged "joined", carrying the organization, node path and device name
 * for polymorphic ShellPagePairingView data.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("joined")
data class ShellPagePairingViewJoined(
    val organization: String,
    val nodePath: List<String>,
    val deviceName: String,
) : ShellPagePairingView
