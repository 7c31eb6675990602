/*
 * Serializable pairing view tagged "starting"; its optional notice defaults to null, so input may
 * omit it.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("starting")
data class ShellPagePairingViewStarting(
    val notice: ShellPagePairingNotice? = null,
) : ShellPagePairingView
