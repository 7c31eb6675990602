/*
 * Exposes receipt handling on Shell by passing the message straight to onReceipt.
 */
package ai.tornenix.shell

import io.nats.client.Message

internal fun Shell.receipt(message: Message) {
    onReceipt(message)
}
