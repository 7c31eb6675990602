/*
 * Passes a connection event to the shell only while its generation still matches the shell's.
 */
package ai.tornenix.shell

class ShellConnectionEventDispatch(private val generation: Int, private val shell: Shell, private val event: ConnectionEvent) {
    suspend fun run() {
        if (generation == shell.generation) shell.onConnectionEvent(event)
    }
}
