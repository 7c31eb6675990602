package ai.tornenix.shell

/** A shell self-update answer: [current] is the current version, [available] the offered
 *  version if there is one, and [started] whether an update was started. */
data class UpdateAnswer(
    val current: String,
    val available: String?,
    val started: Boolean,
)
