package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Proxy endpoint given by [host] and [port]; [bypass] is only written when set.
 */
@Serializable
data class ShellSettingsProxy(
    val host: String,
    val port: Long,
    val bypass: List<String>? = null,
)
