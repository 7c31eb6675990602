package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Notify the shell that the page identified the player.
 */
@Serializable
@SerialName("page.identified")
data class ShellPageIdentified(val id: Long) : ShellPage
