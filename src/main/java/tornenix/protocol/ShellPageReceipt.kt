/*
 * Wraps a PlayReceipt as a ShellPage whose serialized type name is "shell.receipt".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell.receipt")
data class ShellPageReceipt(val receipt: PlayReceipt) : ShellPage
