package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `shell.emergency` page holding the emergency messages to render.
 */
@Serializable
@SerialName("shell.emergency")
data class ShellPageEmergency(
    val messages: List<EmergencyMessage>,
) : ShellPage
