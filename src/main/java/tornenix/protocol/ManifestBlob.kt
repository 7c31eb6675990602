package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Blob metadata carried in the manifest: the blob's hash, size and content type,
 * plus an optional rendition and pinned flag.
 */
@Serializable
public data class ManifestBlob(
    val hash: String,
    val size: Long,
    val contentType: String,
    val rendition: String? = null,
    val pinned: Boolean? = null,
)
