package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "host" tags this message on the wire; renaming it breaks decoding.
 */
@Serializable
@SerialName("host")
/**
 * Carries a [PlayerApiHost] message.
 */
data class ShellPageHost(val message: PlayerApiHost) : ShellPage
