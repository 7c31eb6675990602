/*
 * Serializable screen record: name and path are required, while type, tags and fields default to
 * null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class ManifestScreen(
    val name: String,
    val type: String? = null,
    val tags: List<String>? = null,
    val path: List<ManifestScreenPath>,
    val fields: Map<String, String>? = null,
)
