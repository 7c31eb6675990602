/*
 * ShellPage tagged shell.pairing whose optional screen defaults to null when absent from decoded
 * input.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("shell.pairing")
@Serializable
data class ShellPagePairing(
    val pairing: ShellPagePairingScreen? = null,
) : ShellPage
