/*
 * Serializable addressing record whose device, site, group and node strings all default to null,
 * so any may be omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PeerMessageTo(
    val device: String? = null,
    val site: String? = null,
    val group: String? = null,
    val node: String? = null,
)
