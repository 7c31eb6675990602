/*
 * Serializable record grouping a channel's releases with the v value, issue time and signature.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppCatalog(
    val v: Long,
    val channel: String,
    val issuedAt: String,
    val releases: List<AppCatalogRelease>,
    val signature: Signature,
)
