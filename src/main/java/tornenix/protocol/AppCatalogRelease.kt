/*
 * Pairs one release with its publish time; withdrawn defaults to null when absent from input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppCatalogRelease(
    val release: AppRelease,
    val publishedAt: String,
    val withdrawn: AppCatalogReleaseWithdrawn? = null,
)
