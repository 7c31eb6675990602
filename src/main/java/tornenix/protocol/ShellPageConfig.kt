package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `page.config` shell page carrying only an `id`.
 */
@Serializable
@SerialName("page.config")
data class ShellPageConfig(val id: Long) : ShellPage
