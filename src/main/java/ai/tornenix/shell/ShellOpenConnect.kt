/*
 * Opens a NATS connection from the given options through NatsConnect.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Options

class ShellOpenConnect(private val options: Options) {
    suspend fun run(): Connection = NatsConnect.connect(options)
}
