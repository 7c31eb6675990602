package ai.tornenix.shell

/** Session log: hands each line to [Platform.log]. */
class StartSessionLog(private val platform: Platform) : (String) -> Unit {
    /**
     * Adds nothing to the message; the text reaches Platform.log exactly as given.
     */
    override fun invoke(message: String) = platform.log(message)
}
