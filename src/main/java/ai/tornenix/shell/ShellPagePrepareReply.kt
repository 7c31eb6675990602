/*
 * Checks whether every blob listed in a prepare request is present, then replies to the request id
 * with a JSON status.
 */
package ai.tornenix.shell

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tornenix.protocol.ShellPagePrepare

/** Answer a prepare request: ready, failed on the first missing blob, or storage-full. */
class ShellPagePrepareReply(private val prepare: ShellPagePrepare, private val shell: Shell) {
    suspend fun run() {
        val status = try {
            // Lookups stop at the first null result, so blobs after it are not checked.
            val missing = prepare.blobs.firstOrNull { shell.content.blob(it) == null }
            if (missing != null) buildJsonObject {
                put("status", "failed")
                put("blob", missing)
                put("reason", "it could not be fetched, or did not match its hash")
            } else buildJsonObject { put("status", "ready") }
        } catch (full: StorageFull) {
            // Only StorageFull is caught here, so any other exception propagates and no reply is
            // sent.
            buildJsonObject { put("status", "storage-full"); put("reason", full.message ?: "it does not fit") }
        }
        shell.reply(prepare.id, status)
    }
}
