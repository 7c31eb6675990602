/*
 * Builds pairing input from the view and the optional network, then shows it through the shell.
 */
package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject

class ShellPairingShow(private val shell: Shell, private val view: JsonObject, private val network: String?) {
    suspend fun run() = shell.showPairing(shell.pairingInput(view, network))
}
