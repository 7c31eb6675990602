/*
 * Two optional Long requirements, each left null when the input leaves it out.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutAppElementAppInfoRequires(
    val playerApi: Long? = null,
    val webView: Long? = null,
)
