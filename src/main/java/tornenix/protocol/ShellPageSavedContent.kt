package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Saved page content: the manifest hash and text, the blobs, and an optional
 * pinned list.
 */
@Serializable
public data class ShellPageSavedContent(
    val manifestHash: String,
    val manifestText: String,
    val blobs: List<String>,
    val pinned: List<String>? = null,
)
