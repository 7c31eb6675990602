package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publish a player error envelope verbatim on the device's error subject; fails with "offline" when not connected. */
suspend fun publishErrorEnvelope(conn: Connection, d: DeviceInfo, envelope: String) {
    // error() throws IllegalStateException("offline"), so nothing is published when not connected.
    if (conn.status != Connection.Status.CONNECTED) error("offline")
    // publish and flush block, so they run on the IO dispatcher.
    withContext(Dispatchers.IO) {
        conn.publish("tel.dev." + d.deviceId + ".error", envelope.toByteArray(Charsets.UTF_8))
        // Waits up to 5 s for the server; a timeout throws to the caller.
        conn.flush(Duration.ofSeconds(5))
    }
}
