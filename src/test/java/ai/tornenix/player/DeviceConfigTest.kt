/*
 * Checks DeviceConfig.resolve, which turns the build's default JSON and the platform's files
 * directory into either a Ready configuration with its sources or a Missing result carrying a
 * reason.
 */
package ai.tornenix.player

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The configuration in force: the build's defaults with the platform's defaults filled in, or why there is none. */
class DeviceConfigTest {
    /**
     * Only the path matters here: the identity and content directories are expected directly
     * beneath it.
     */
    private val files = File("/data/player/files")
    private val pairing = """{"servers":["nats://127.0.0.1:4222"],"tls":{"ca":"PEM"},"sentinel":"jwt","pairing":{"url":"http://127.0.0.1/pairing"}}"""

    @Test
    fun ready() {
        // The last argument is the list of sources, returned unchanged as ready.sources.
        val loaded = DeviceConfig.resolve(pairing, emptyList(), files, listOf("assets/config/device.json"))
        val ready = loaded as DeviceConfig.Loaded.Ready
        assertEquals(File(files, "identity").path, ready.config.identity?.dir)
        assertEquals(File(files, "content").path, ready.config.contentDir)
        assertTrue(ready.config.pairs)
        assertEquals(listOf("assets/config/device.json"), ready.sources)
    }

    @Test
    fun missing() {
        // The helper omits the sources argument and casts, so it fails with ClassCastException if
        // resolve unexpectedly succeeds.
        fun reason(defaults: String?) = (DeviceConfig.resolve(defaults, emptyList(), files) as DeviceConfig.Loaded.Missing).reason
        assertEquals("The build's default configuration does not read as JSON.", reason("{servers"))
        // No file: the fields the shell needs are named.
        assertTrue(reason(null), reason(null).contains("servers"))
        // An empty servers array counts as missing and is named in the reason.
        assertEquals("configuration is missing servers", reason(pairing.replace("""["nats://127.0.0.1:4222"]""", "[]")))
    }
}
