package ai.tornenix.shell

/**
 * The tag source for the error sink: the map the shell exposes through [Shell.errorTags].
 */
internal class ErrorTagsSource(private val shell: Shell) : () -> Map<String, String> {
    /**
     * Calls the shell on every invocation; nothing is cached here.
     */
    override fun invoke(): Map<String, String> = shell.errorTags()
}
