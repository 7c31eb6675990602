/*
 * Serializable app element info whose properties all default to null, so input that leaves a field
 * out still decodes.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutAppElementAppInfo(
    val id: String? = null,
    val element: String? = null,
    val player: LayoutAppElementAppInfoPlayer? = null,
    val requires: LayoutAppElementAppInfoRequires? = null,
)
