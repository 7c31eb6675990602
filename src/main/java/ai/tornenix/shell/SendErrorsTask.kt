/*
 * Runs shell.sendErrors when invoked, ignoring the scope; any exception it throws reaches the
 * caller.
 */
package ai.tornenix.shell

import kotlinx.coroutines.CoroutineScope

internal class SendErrorsTask(private val shell: Shell) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        shell.sendErrors()
    }
}
