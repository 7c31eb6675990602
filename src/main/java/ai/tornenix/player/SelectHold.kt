package ai.tornenix.player

/**
 * Recognizes a held select key that opens the settings panel, and keeps the
 * rest of that press from the page.
 */
class SelectHold {
    private var opened = false
    private val triggers = SettingsTriggers()

    /**
     * Feeds a key event to the recognizer and returns whether it is swallowed:
     * once a hold has opened the panel, the rest of that press does not reach
     * the page.
     *
     * The recognizer arms on the first event of a press only while the panel is
     * closed, and is released on the up.
     */
    fun key(first: Boolean, up: Boolean, settingsOpen: Boolean, at: Long): Boolean {
        // Read before the resets below, so a new press's first event is never swallowed, but the
        // up of an opened press is.
        val swallowed = opened && !first
        if (first) {
            opened = false
            // Not armed while the panel is open, so held cannot fire again during it.
            if (!settingsOpen) triggers.press(0f, 0f, at)
        }
        if (up) {
            // Cleared on the up so the next press reaches the page.
            opened = false
            triggers.release()
        }
        return swallowed
    }

    /** Whether the hold just finished; see [key] for why the rest of the press is eaten. */
    fun held(at: Long): Boolean = triggers.held(at).also { if (it) opened = true }
}
