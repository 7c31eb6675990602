/*
 * Exercises the asset host the page loads from. A local HTTP server plays the remote bucket,
 * serving whatever bytes `served` maps to a request path. Blob requests go through a ContentStore
 * lookup, and manifest requests through the platform's proxy, which only fetches hashes it has
 * been told about. The server and platform are closed after each test.
 */
package ai.tornenix.player

import ai.tornenix.shell.ContentStore
import ai.tornenix.shell.StorageFull
import ai.tornenix.shell.Volume
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tornenix.protocol.DeviceState
import tornenix.protocol.DeviceStateManifest
import tornenix.protocol.ShellPageState

/** What the page fetches from the asset host: blobs from the shell's content store, manifests through the proxy. */
@RunWith(RobolectricTestRunner::class)
class PageAssetsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Filled by the test before each request and only read by the server thread.
     */
    private val served = HashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val body = served[x.requestURI.path]
            // An unknown path answers 404; a length of -1 tells HttpServer to send no body.
            x.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { x.responseBody.write(it) }
            x.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val platform = RuntimeEnvironment.getApplication().let { AndroidPlatform(it, it.filesDir) }

    @After
    fun stop() {
        server.stop(0)
        platform.close()
    }

    /**
     * Lowercase hex SHA-256, the form the hashes take in paths and templates.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The blob host hands the lookup the shell gives it (the content store) only well-formed hashes. */
    @Test
    fun blobs() {
        // free is captured by the Volume lambda, so changing it later changes the space the store
        // sees; 1 shl 20 is 1,048,576 bytes.
        var free = 1L shl 20
        val store = ContentStore(tmp.root, { Volume(1L shl 20, free) }, null).apply { setTemplate("$base/b/{hash}") }
        val asked = CopyOnWriteArrayList<String>()
        // start installs the lookup and returns the URL template the page is given, under
        // PlayerActivity.ORIGIN.
        assertEquals("${PlayerActivity.ORIGIN}/blobs/{hash}", platform.blobs.start { asked += it; store.blob(it) })
        val bytes = "a blob".toByteArray()
        served["/b/" + sha256(bytes)] = bytes
        // The store downloads the blob from the server through its template, and the host returns
        // the stored file.
        assertArrayEquals(bytes, platform.blobs.file(sha256(bytes))!!.readBytes())
        // Not on the server; not a hash at all.
        assertNull(platform.blobs.file(sha256("other".toByteArray())))
        assertNull(platform.blobs.file("../" + sha256(bytes)))
        // The lookup saw only the two well-formed hashes; the path with "../" was refused before
        // reaching it.
        assertEquals(2, asked.size)
        // No room: the page is told so rather than that the blob is missing.
        free = 0
        served["/b/" + sha256("big".toByteArray())] = "big".toByteArray()
        // With no free space the store throws StorageFull, and the host lets it propagate instead
        // of returning null.
        assertTrue(runCatching { platform.blobs.file(sha256("big".toByteArray())) }.exceptionOrNull() is StorageFull)
    }

    /** A state goes to the page with the proxy's manifest link, and the proxy fetches the original. */
    @Test
    fun manifests() {
        val frames = CopyOnWriteArrayList<String>()
        platform.page.attach({ frames += it }, {})
        val hash = sha256("m".toByteArray())
        served["/m"] = """{"timeZone":"Europe/Berlin"}""".toByteArray()
        // The state names the original manifest URL on the local server.
        platform.page.post(ShellPageState(DeviceState(1, DeviceStateManifest(hash, "$base/m"), "$base/b/{hash}", "2026-01-01T00:00:00Z")))
        val frame = mainUntil { frames.firstOrNull() }
        // The page is handed the proxy's URL for the hash instead of the original one.
        assertTrue(frame, frame.contains(""""url":"${PlayerActivity.ORIGIN}/manifests/$hash""""))
        // fetch downloads from the original URL recorded when the state was posted.
        assertEquals("""{"timeZone":"Europe/Berlin"}""", platform.manifests.fetch(hash)?.decodeToString())
        assertEquals("Europe/Berlin", platform.manifests.timeZoneOf(hash))
        assertNull("a hash no state named", platform.manifests.fetch(sha256("x".toByteArray())))
    }

    /** A manifest past 8 MiB, or one the bucket does not have, is no manifest. */
    @Test
    fun manifestRefusals() {
        val big = sha256("big".toByteArray())
        val gone = sha256("gone".toByteArray())
        // One byte over 8 MiB: 8 * 1024 * 1024 + 1 = 8,388,609 bytes.
        served["/big"] = ByteArray(8 * 1024 * 1024 + 1)
        // local records a manifest's hash and URL without posting a state to the page.
        platform.manifests.local(DeviceStateManifest(big, "$base/big"))
        platform.manifests.local(DeviceStateManifest(gone, "$base/gone"))
        assertNull(platform.manifests.fetch(big))
        assertNull(platform.manifests.fetch(gone))
        // Exactly 8 MiB is accepted, so the limit is inclusive, and the earlier refusal does not
        // stick to the hash.
        served["/big"] = ByteArray(8 * 1024 * 1024)
        assertEquals(8 * 1024 * 1024, platform.manifests.fetch(big)?.size)
    }
}
