/*
 * Exposes control-message handling on Shell by passing the connection and message straight to
 * onControl.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Message

internal fun Shell.control(connection: Connection, message: Message) {
    onControl(connection, message)
}
