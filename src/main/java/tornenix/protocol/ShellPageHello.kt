package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wave at the shell.
 */
@Serializable
@SerialName("page.hello")
data object ShellPageHello : ShellPage
