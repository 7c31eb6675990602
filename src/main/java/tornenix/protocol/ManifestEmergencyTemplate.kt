/*
 * Serializable template keyed by id; locale defaults to null, so input without it still decodes.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestEmergencyTemplate(
    val id: String,
    val locale: String? = null,
    val blob: String,
)
