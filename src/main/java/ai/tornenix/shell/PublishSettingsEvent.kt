/*
 * Sends a device settings event over NATS as UTF-8 JSON on a subject built from the device id,
 * failing with an offline error unless the connection is up.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tornenix.protocol.DeviceSettingsEvent
import tornenix.protocol.ProtocolJson

/** Publish a settings event on its subject and wait for the flush. */
suspend fun publishSettingsEvent(conn: Connection, d: DeviceInfo, e: DeviceSettingsEvent) {
    // error() throws IllegalStateException with the message offline before anything is sent.
    if (conn.status != Connection.Status.CONNECTED) error("offline")
    withContext(Dispatchers.IO) {
        conn.publish("evt.dev." + d.deviceId + ".settings", ProtocolJson.json.encodeToString(DeviceSettingsEvent.serializer(), e).toByteArray(Charsets.UTF_8))
        conn.flush(Duration.ofSeconds(5))
    }
}
