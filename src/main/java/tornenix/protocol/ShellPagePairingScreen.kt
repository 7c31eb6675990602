/*
 * Groups the view, network and device for a pairing screen; only locale may be absent when
 * decoding, and it then defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class ShellPagePairingScreen(
    public val view: ShellPagePairingView,
    public val network: ShellPageNetwork,   // always present
    public val device: ShellPagePairingScreenDevice,
    public val locale: String? = null,
)
