package ai.tornenix.shell

/** Saved manifest state: its hash and text, its blobs and the pinned blobs. */
data class Saved(
    val manifestHash: String,
    val manifestText: String,
    val blobs: List<String>,
    val pinned: List<String> = emptyList(),
)
