package ai.tornenix.shell

/** Callable form of [Shell.reportError], bound to one shell. */
internal class ShellReportErrorRef(private val receiver: Shell) : (Throwable, String) -> Unit {
    /**
     * Lets code that expects a plain function report errors here.
     */
    override operator fun invoke(th: Throwable, what: String) = receiver.reportError(th, what)
}
