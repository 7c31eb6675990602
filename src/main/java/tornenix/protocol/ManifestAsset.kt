/*
 * Serializable record pairing an item reference with a blob string and optional metadata.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class ManifestAsset(
    val ref: ItemRef,
    val blob: String,
    val durationMs: Long? = null,
    val pages: List<String>? = null,
    val validFrom: String? = null,
    val validUntil: String? = null,
)
