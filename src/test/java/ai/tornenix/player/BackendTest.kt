/*
 * Runs one end-to-end check of a paired device. PairedShell builds everything inside the temporary
 * folder, and use closes it afterwards, even when an assertion fails.
 */
package ai.tornenix.player

import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell as the app joins it (the bundled configuration, AndroidPlatform) against the backend stand-in and its nats-server. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * A fresh directory for each test, deleted when the test ends.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pairsAndAnswers() {
        // Pairing: the code the page shows is claimed, and the device joins with its own certificate and heartbeat.
        PairedShell(tmp).use { s ->
            with(s) {
                // A normal call through the backend must answer device.describe with rpcSet "1".
                val described = backend.call(id, "device.describe").reply
                assertEquals("1", described["result"]?.jsonObject?.text("rpcSet"))
                // A hand-built request with another tenantId must be answered with the
                // invalid_params error code, not a result.
                val foreign = """{"v":0,"id":"req_0123456789","tenantId":"ten_other","method":"device.describe","params":{},"from":{"principal":"t"},"sentAt":"2026-01-01T00:00:00Z"}"""
                assertEquals("invalid_params", backend.request(id, "device.describe", foreign).reply["error"]?.jsonObject?.text("code"))
            }
        }
    }
}
