/*
 * Closes the pairing connection, wrapping any thrown failure in a Result.
 */
package ai.tornenix.shell

class ShellPairingClose(private val session: PairingSession) {
    suspend fun run() = runCatching { session.nc.close() }
}
