package ai.tornenix.shell

/** Supplies shell time to the page watch. */
class ShellPageWatchNow(private val shell: Shell) : () -> Long {
    /**
     * Calls shell.now() on every call; this class keeps no value.
     */
    override fun invoke(): Long = shell.now()
}
