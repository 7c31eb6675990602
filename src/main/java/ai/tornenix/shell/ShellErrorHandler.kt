/*
 * Registered under the CoroutineExceptionHandler key, so placing it in a coroutine context routes
 * that context's uncaught failures here, labelled with the source name shell.
 */
package ai.tornenix.shell

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Reports uncaught exceptions in the shell scope via [Shell.reportError]. */
class ShellErrorHandler(private val shell: Shell) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        shell.reportError(exception, "shell")
    }
}
