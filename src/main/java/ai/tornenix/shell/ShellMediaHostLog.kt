package ai.tornenix.shell

/** Forwards media host log lines to the Platform log. */
class ShellMediaHostLog(private val platform: Platform) : (String) -> Unit {
    /**
     * Each message is passed on unchanged, with no level or prefix added.
     */
    override fun invoke(message: String) = platform.log(message)
}
