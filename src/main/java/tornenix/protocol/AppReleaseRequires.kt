/*
 * Holds the two Long requirement values, playerApi and webView, as a serializable record.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseRequires(
    val playerApi: Long,
    val webView: Long,
)
