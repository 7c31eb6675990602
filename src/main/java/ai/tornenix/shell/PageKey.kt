package ai.tornenix.shell

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64

// The page-state key: 32 random bytes, Base64, kept in `file`. take() also reports
// whether the key was just made.
class PageKey(private val file: File) {
    private var key: String? = null
    private var made: Boolean = false

    /**
     * Synchronized so concurrent callers cannot each generate and write a different key.
     */
    @Synchronized
    fun take(): Pair<String, Boolean> {
        var k = key
        if (k == null) {
            // A stored key is reused only if it decodes to 32 bytes.
            k = runCatching { file.readText().trim() }.getOrNull()
                ?.takeIf { runCatching { Base64.getDecoder().decode(it).size == 32 }.getOrDefault(false) }
            key = k
        }
        // A missing, unreadable or wrong-size file leads to a new key that replaces it.
        if (k == null) {
            k = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { Base64.getEncoder().encodeToString(it) }
            // Written to a temp file and moved into place atomically.
            file.parentFile?.mkdirs()
            val tmp = File("${file.path}.tmp")
            tmp.writeText(k)
            // ATOMIC_MOVE throws if the filesystem cannot move atomically.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            key = k
            made = true
        }
        // Fresh is true only on the first take() after a key is made; later calls report false.
        val fresh = made
        made = false
        return k to fresh
    }
}
