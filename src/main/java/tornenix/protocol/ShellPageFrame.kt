/*
 * Serializable ShellPage variant with serial name "shell.frame", whose only data is a Long id.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell.frame")
data class ShellPageFrame(
    val id: Long,
) : ShellPage
