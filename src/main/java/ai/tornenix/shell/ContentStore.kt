/*
 * Serves blobs by hash from a local cache and downloads missing ones through Http.download. The
 * accepted manifest is kept on disk so its blobs survive eviction. blob asks room for space, and
 * room may call evict, which spares the hashes of the kept manifest and of the incoming set. The
 * expected order is setTemplate, then beginIncoming, then blob calls, and finally keep or
 * endIncoming; keep and clear also end the incoming set. blob reads template without the lock, so
 * it is volatile; the other mutable state is guarded by the instance monitor.
 */
package ai.tornenix.shell

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The device's blob cache under [directory]: each blob is a file named by its SHA-256 in `blobs/`,
 * fetched on first use from the blob URL template, and the kept manifest is `saved.json` beside them.
 *
 * The blobs stay under [maxBytes] (when set) and the volume's free space. When a blob needs room, the
 * oldest blobs that neither the kept manifest nor the incoming one uses are evicted; when that is not
 * enough the blob is refused with [StorageFull].
 */
class ContentStore(
    val directory: File,
    private val volume: () -> Volume?,
    private val maxBytes: Long?,
) {
    /** Download throughput, taken by the heartbeat. */
    val rate = DownloadRate()

    private val blobs = File(directory, "blobs")
    private val savedFile = File(directory, "saved.json")
    @Volatile private var template: String? = null
    @Volatile private var kept: Saved? = null
    /**
     * Set once saved has tried the file, or once keep or clear has replaced it, so a failed read
     * is not retried.
     */
    private var loaded = false
    /** The blobs asked for since a new manifest began to arrive; null when none is arriving. */
    private var incoming: MutableSet<String>? = null

    fun setTemplate(blobUrl: String) {
        template = blobUrl
    }

    /** A new manifest's content is on its way: the blobs asked for from now on are kept from eviction. */
    @Synchronized
    fun beginIncoming() {
        incoming = HashSet()
    }

    /** The page refused the incoming manifest: its blobs may be evicted again. */
    @Synchronized
    fun endIncoming() {
        incoming = null
    }

    /**
     * The blob with this SHA-256, fetched first when it is not here yet. Null when it can't be had: no
     * template yet, a failed fetch, bytes that don't hash to it, or a server that sent more than it
     * declared. Throws [StorageFull] when it does not fit.
     */
    fun blob(hash: String): File? {
        // Anything but 64 lowercase hex characters is refused before a path or URL is built, so
        // the hash holds no path separators.
        if (!HASH.matches(hash)) return null
        // Recorded even for a blob already on disk, so a cached blob the incoming manifest needs
        // is also spared from eviction.
        synchronized(this) { incoming?.add(hash) }
        val file = File(blobs, hash)
        // A present file is returned without checking its hash again.
        if (file.isFile) return file
        val url = template?.replace("{hash}", hash) ?: return null
        blobs.mkdirs()
        return try {
            // The callback receives the declared size, or 0 when there is none, and returns room's
            // byte budget. For example, a declared 5 MB with 3 MB free evicts at least 2 MB, or
            // throws StorageFull.
            Http.download(url, file, hash, rate) { declared -> room(declared ?: 0) }
            file
        } catch (e: StreamTooLong) {
            // A stream longer than the server declared is a failed fetch and gives null. One that
            // outgrew the room budget becomes StorageFull.
            if (e.overDeclared) null else throw StorageFull("blob $hash: ${e.message}")
        } catch (full: StorageFull) {
            // Rethrown here so that the general catch below does not turn StorageFull into null.
            throw full
        } catch (e: Exception) {
            null
        }
    }

    /** The kept manifest, read from disk the first time; null when none is kept. */
    @Synchronized
    fun saved(): Saved? {
        if (!loaded) {
            loaded = true
            // A missing file, bad JSON, or an absent manifestHash or manifestText all leave kept
            // null. An absent blobs or pinned list reads as empty.
            kept = runCatching {
                val o = Json.parseToJsonElement(savedFile.readText()).jsonObject
                fun list(name: String) = o[name]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
                Saved(
                    o["manifestHash"]!!.jsonPrimitive.content,
                    o["manifestText"]!!.jsonPrimitive.content,
                    list("blobs"),
                    list("pinned"),
                )
            }.getOrNull()
        }
        return kept
    }

    /** Keeps [s] as the manifest on disk; its blobs and pinned blobs are no longer evictable. */
    @Synchronized
    fun keep(s: Saved) {
        // If Files.replace throws, kept, loaded and incoming stay as they were.
        Files.replace(savedFile, buildJsonObject {
            put("manifestHash", s.manifestHash)
            put("manifestText", s.manifestText)
            put("blobs", JsonArray(s.blobs.map(::JsonPrimitive)))
            put("pinned", JsonArray(s.pinned.map(::JsonPrimitive)))
        }.toString())
        kept = s
        loaded = true
        // From here on only s's blobs and pinned lists spare blobs from eviction.
        incoming = null
    }

    /** Drops every blob and the kept manifest. */
    @Synchronized
    fun clear() {
        blobs.deleteRecursively()
        savedFile.delete()
        kept = null
        loaded = true
        incoming = null
    }

    /**
     * Counts only files named like a hash, so other files in blobs add nothing.
     */
    fun contentBytes(): Long = files().sumOf { it.length() }

    fun blobCount(): Int = files().size

    private fun files(): List<File> = blobs.listFiles { f -> HASH.matches(f.name) }?.toList() ?: emptyList()

    /** Bytes a download may take, after evicting what it takes to make [need] fit; StorageFull when it can't. */
    @Synchronized
    private fun room(need: Long): Long {
        // For example, with maxBytes at 100 MB and 90 MB held, free is 10 MB; a 15 MB need evicts
        // at least 5 MB, and then free is measured again.
        var free = free()
        if (free < need) {
            evict(need - free)
            free = free()
        }
        if (free < need) throw StorageFull("a blob of $need bytes does not fit: there is room for $free")
        return free
    }

    private fun free(): Long {
        // No maxBytes means no quota limit and a null volume means no disk limit. With neither,
        // free is Long.MAX_VALUE.
        val quota = maxBytes?.let { it - contentBytes() } ?: Long.MAX_VALUE
        val disk = volume()?.freeBytes ?: Long.MAX_VALUE
        // Clamped at zero because content already over the quota would make quota negative.
        return minOf(quota, disk).coerceAtLeast(0)
    }

    /** Deletes the oldest blobs no kept or incoming manifest uses until [bytes] are freed; returns the bytes freed. */
    @Synchronized
    private fun evict(bytes: Long): Long {
        val used = HashSet<String>()
        saved()?.let { used += it.blobs; used += it.pinned }
        incoming?.let { used += it }
        var freed = 0L
        // Oldest modification time goes first. The target is checked before each deletion, so the
        // last blob deleted can free more than was asked.
        for (f in files().filter { it.name !in used }.sortedBy { it.lastModified() }) {
            if (freed >= bytes) break
            val size = f.length()
            // A file that fails to delete counts for nothing, so room's second check sees the real
            // free space.
            if (f.delete()) freed += size
        }
        return freed
    }

    private companion object {
        val HASH = Regex("^[0-9a-f]{64}$")
    }
}
