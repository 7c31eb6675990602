/*
 * Carries a key as the "shell.port" ShellPage; missing fresh or hung decode as null.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("shell.port")
data class ShellPagePort(val key: String, val fresh: Boolean? = null, val hung: Boolean? = null) : ShellPage
