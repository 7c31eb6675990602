package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject
import tornenix.protocol.ShellPage

/**
 * Typed and raw posts share one channel; onMessage receives only typed ShellPage messages.
 */
interface PageChannel {
    // supervisor → page
    fun post(message: ShellPage)
    // supervisor → page, a raw JSON message the page parses itself
    fun post(message: JsonObject)
    // page → supervisor
    fun onMessage(listener: (ShellPage) -> Unit)
    // a fresh page load
    fun reload()
    // Reclaim a page that has stopped responding; by default a reload is all there is to do.
    fun kill() = reload()
}
