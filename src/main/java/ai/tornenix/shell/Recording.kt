package ai.tornenix.shell

/**
 * A finished recording: its bytes and its length in milliseconds.
 */
class Recording(val bytes: ByteArray, val durationMs: Long)
