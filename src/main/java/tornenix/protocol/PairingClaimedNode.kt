/*
 * Serializable node record nested in a claimed-pairing message; path keeps its list order when
 * encoded.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimedNode(
    val id: String,
    val name: String,
    val path: List<String>,
)
