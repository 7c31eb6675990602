package tornenix.protocol

import kotlinx.serialization.Serializable

/** The playlist entries for [ref], with an optional validity window. */
@Serializable
public data class ManifestPlaylist(
    val ref: ItemRef,
    val entries: List<PlaylistEntry>,
    val validFrom: String? = null,
    val validUntil: String? = null,
)
