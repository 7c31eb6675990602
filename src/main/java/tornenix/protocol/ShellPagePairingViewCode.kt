package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Code view: a pairing [code] with its [qrUrl]. Optionally carries an expiry and a [notice].
 */
@Serializable
@SerialName("code")
data class ShellPagePairingViewCode(
    val code: String,
    val qrUrl: String,
    val expiresAt: String? = null,
    val notice: ShellPagePairingNotice? = null,
) : ShellPagePairingView
