/*
 * Serializable record linking an ItemRef to a blob and profile; the other three fields default to
 * null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestLayout(
    val ref: ItemRef,
    val blob: String,
    val profile: String,
    val letterboxed: Boolean? = null,
    val validFrom: String? = null,
    val validUntil: String? = null,
)
