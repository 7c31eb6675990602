package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Notify the shell that the page framed the player.
 */
@Serializable
@SerialName("page.framed")
data class ShellPageFramed(val id: Long) : ShellPage
