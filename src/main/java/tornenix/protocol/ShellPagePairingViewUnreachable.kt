/*
 * Pairing view serialized as "unreachable", carrying an optional notice that decodes to null when
 * absent.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("unreachable")
data class ShellPagePairingViewUnreachable(
    val notice: ShellPagePairingNotice? = null,
) : ShellPagePairingView
