/*
 * Serializable record of optional version strings, one for each component such as the shell, core,
 * web view and OS.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoded input may leave out any of them.
 */
@Serializable
data class ShellSettingsViewVersions(
    val shell: String? = null,
    val shellVersion: String? = null,
    val core: String? = null,
    val webView: String? = null,
    val electron: String? = null,
    val chromium: String? = null,
    val os: String? = null
)
