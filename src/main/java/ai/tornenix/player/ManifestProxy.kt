package ai.tornenix.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import tornenix.protocol.DeviceStateManifest
import tornenix.protocol.ProtocolJson

/**
 * The manifest bridge of the device shell: the page runs on `https://appassets.androidplatform.net` and does not fetch
 * the tenant's bucket link to a manifest document itself. The proxy fetches a manifest and delivers it to the page, keyed
 * by the manifest's hash throughout. [timeZoneIn] and [note] also keep a manifest-keyed index of the time zone found in
 * the document, read back through [timeZoneOf]. Both maps are bounded.
 */
class ManifestProxy {

    /** Manifest hash → the link the state handed over; the link itself is not given to the page. Bounded, least
     * recently used out first.
     */
    private val urls = object : LinkedHashMap<String, String>(8, 0.75f, true) {
        // The third argument makes this map access-ordered, so even a get reorders it; that is why
        // reads also take the lock. The ninth hash evicts the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 8
    }

    /** Index: manifest hash → timeZone of the document, bounded like the links next to it. */
    private val zones = object : LinkedHashMap<String, String>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 8
    }

    /** Manifest `hash` → the document's `timeZone`, from the index, or `null` — the hash is unknown, the document is not
     * fetched yet, or it names no time zone.
     */
    fun timeZoneOf(hash: String): String? = synchronized(zones) { zones[hash] }

    /** Takes the time zone from the document just fetched into the index; a document without one is not noted. */
    internal fun note(hash: String, bytes: ByteArray) {
        val zone = timeZoneIn(bytes) ?: return
        synchronized(zones) { zones[hash] = zone }
    }

    /** The page's manifest link — the proxy's own, not the device's original link in the state. The original link is
     * remembered under the manifest's hash for [fetch].
     */
    fun local(manifest: DeviceStateManifest): String {
        // A hash handed over again replaces its link. Once eight newer hashes push it out, fetch
        // finds nothing for it and returns null.
        synchronized(urls) { urls[manifest.hash] = manifest.url }
        return "https://appassets.androidplatform.net/manifests/" + manifest.hash
    }

    /** A manifest document by the hash the page asks for, or `null` when the hash is unknown or the fetch fails. */
    fun fetch(hash: String): ByteArray? {
        // Only links the state handed over through [local] are fetched: an unknown hash fetches nothing.
        val url = synchronized(urls) { urls[hash] } ?: return null
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Any status other than 200 ends in the catch below, so the page gets null and not an
            // error body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // The check runs after each write, so up to one 64 KiB buffer past the limit
                    // is read before failing. A document of exactly MAX_BYTES passes.
                    if (out.size() > MAX_BYTES) throw IOException("manifest $hash is larger than $MAX_BYTES bytes")
                }
                // Only a complete document within the limit reaches the time zone index.
                out.toByteArray().also { note(hash, it) }
            }
        } catch (e: IOException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * 8 MiB, which is 8,388,608 bytes.
         */
        private const val MAX_BYTES = 8 * 1024 * 1024

        /** The non-blank string `timeZone` of a manifest document, or `null`. */
        fun timeZoneIn(bytes: ByteArray): String? = runCatching {
            (ProtocolJson.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject["timeZone"] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
