/*
 * Serializable name-and-kind pair; ManifestScreen holds a list of these as its path.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class ManifestScreenPath(
    val name: String,
    val kind: String,
)
