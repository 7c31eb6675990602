package ai.tornenix.shell

/** Byte counts for a volume. */
data class Volume(val totalBytes: Long, val freeBytes: Long)
