package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Carries a [PlayerApiHost] message. The serial name "host" tags this message on the wire;
 * renaming it breaks decoding.
 */
@Serializable
@SerialName("host")
data class ShellPageHost(val message: PlayerApiHost) : ShellPage
