package ai.tornenix.shell

import tornenix.protocol.ShellPageKeep

/** Keep the page's content, but only once every blob of it is present. */
class ShellPageKeepSave(private val keep: ShellPageKeep, private val shell: Shell) {
    suspend fun run() {
        // Throws IllegalStateException at the first absent blob, so a partial page is never kept.
        for (hash in keep.content.blobs) check(shell.content.blob(hash) != null) { "blob $hash could not be fetched" }
        // A null pinned list is stored as empty.
        shell.content.keep(
            Saved(keep.content.manifestHash, keep.content.manifestText, keep.content.blobs, keep.content.pinned ?: emptyList())
        )
    }
}
