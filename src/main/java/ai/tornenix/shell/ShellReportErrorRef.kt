package ai.tornenix.shell

/** Callable form of [Shell.reportError], bound to one shell. */
internal class ShellReportErrorRef(private val shell: Shell) : (Throwable, String) -> Unit {
    /**
     * Lets code that expects a plain function report errors here.
     */
    override operator fun invoke(e: Throwable, where: String) = shell.reportError(e, where)
}
