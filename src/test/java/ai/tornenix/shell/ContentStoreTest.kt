/*
 * Tests ContentStore against a local HttpServer that serves the bodies map at /b/<hash> and
 * answers 404 otherwise. store() points the template at that server and keeps files in a temp
 * directory made fresh for each test. serve registers bytes under their SHA-256, so fetches by
 * hash find them. The tests cover the digest check on download, eviction under maxBytes and what
 * the kept manifest and the incoming window protect from it, and reading the kept manifest back
 * from disk.
 */
package ai.tornenix.shell

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files as NioFiles
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

class ContentStoreTest {
  private val bodies = HashMap<String, ByteArray>()
  private lateinit var server: HttpServer
  private lateinit var dir: File

  @Before fun start() {
    // Port 0 lets the system pick a free port, which is read back from server.address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/b/") { x ->
      val body = bodies[x.requestURI.path.removePrefix("/b/")]
      // A length of -1 sends the headers with no body.
      if (body == null) x.sendResponseHeaders(404, -1) else {
        x.sendResponseHeaders(200, body.size.toLong())
        x.responseBody.use { it.write(body) }
      }
      x.close()
    }
    server.start()
    dir = NioFiles.createTempDirectory("content").toFile()
  }

  @After fun stop() {
    server.stop(0)
    dir.deleteRecursively()
  }

  private fun store(maxBytes: Long? = null) = ContentStore(dir, { null }, maxBytes).apply {
    setTemplate("http://127.0.0.1:${server.address.port}/b/{hash}")
  }

  /** Serves [bytes] under their hash and returns it. */
  private fun serve(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
      .also { bodies[it] = bytes }

  @Test fun fetchesABlobAndKeepsItOnlyWhenItsHashMatches() {
    val content = store()
    val hash = serve("hello".toByteArray())
    assertEquals("hello", content.blob(hash)!!.readText())
    assertEquals(1, content.blobCount())
    assertEquals(5L, content.contentBytes())

    // A body served under a name that is not its digest is refused: blob gives null and nothing is
    // added.
    val wrong = "0".repeat(64)
    bodies[wrong] = "not that".toByteArray()
    assertNull(content.blob(wrong))
    assertEquals(1, content.blobCount())
  }

  @Test fun staysUnderMaxBytesEvictingOnlyWhatNoManifestUses() {
    // With 4-byte blobs and a 10-byte cap, two blobs fit (8 bytes) and a third (12) needs an
    // eviction.
    val content = store(maxBytes = 10)
    val kept = serve(ByteArray(4) { 1 })
    val old = serve(ByteArray(4) { 2 })
    content.blob(kept); content.blob(old)
    // m1 uses kept, which leaves old as the only blob free to evict.
    content.keep(Saved("m1", "{}", listOf(kept)))

    // Incoming blobs are kept from eviction until the page refuses their manifest.
    content.beginIncoming()
    val next = serve(ByteArray(4) { 3 })
    assertTrue(content.blob(next)!!.isFile) // evicts old
    assertFalse(File(dir, "blobs/$old").exists())
    try {
      // kept is in the manifest and next is incoming, so nothing can be evicted and the fetch
      // fails.
      content.blob(serve(ByteArray(4) { 4 }))
      fail("a blob that fits only by evicting kept or incoming ones was fetched")
    } catch (_: StorageFull) {}
    // Ending the window frees next, which the retried fetch evicts, leaving kept and the new blob
    // at 8 bytes.
    content.endIncoming()
    assertTrue(content.blob(serve(ByteArray(4) { 4 }))!!.isFile) // evicts next
    assertTrue(File(dir, "blobs/$kept").exists())
    assertEquals(8L, content.contentBytes())
  }

  @Test fun theKeptManifestSurvivesARestartAndClearDropsEverything() {
    val hash = serve("a".toByteArray())
    store().apply { blob(hash); keep(Saved("m1", "{\"v\":0}", listOf(hash), listOf(hash))) }

    // A new instance on the same directory reads the saved manifest back. clear removes it and
    // every blob, and a third instance finds nothing.
    val again = ContentStore(dir, { null }, null)
    assertEquals(Saved("m1", "{\"v\":0}", listOf(hash), listOf(hash)), again.saved())
    again.clear()
    assertNull(again.saved())
    assertEquals(0, again.blobCount())
    assertNull(ContentStore(dir, { null }, null).saved())
  }
}
