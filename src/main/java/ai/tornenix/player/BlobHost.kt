package ai.tornenix.player

import ai.tornenix.shell.BlobServer
import java.io.File

/**
 * The shell's native host for blobs: `…/blobs/<hash>` maps to [file], looked up through
 * whatever [start] was handed.
 */
class BlobHost : BlobServer {
    /**
     * Answers null until start runs; volatile so lookups on other threads see the handed function.
     */
    @Volatile private var lookup: (String) -> File? = { null }

    override fun start(blob: (String) -> File?): String {
        lookup = blob
        return "https://appassets.androidplatform.net/blobs/{hash}"
    }

    /** A blob on disk by hash — null unless running and the hash is well-formed. */
    fun file(hash: String): File? = if (HASH.matches(hash)) lookup(hash) else null

    private companion object {
        /**
         * Exactly 64 lowercase hex characters; anything else never reaches the lookup.
         */
        private val HASH = Regex("^[0-9a-f]{64}$")
    }
}
