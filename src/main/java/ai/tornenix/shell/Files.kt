package ai.tornenix.shell

import java.io.File
import java.nio.file.StandardCopyOption

/** Atomic file replacement through a temporary sibling file. */
object Files {
    fun replace(file: File, text: String) = replace(file, text.toByteArray())

    fun replace(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // A sibling, so the move stays in the same directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        // ATOMIC_MOVE makes this throw rather than copy when an atomic move is impossible; the
        // temporary file then stays behind.
        java.nio.file.Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
