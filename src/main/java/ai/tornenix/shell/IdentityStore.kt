/*
 * Keeps a device identity and a pairing claim as JSON files in one directory, which is created on
 * construction. The identity stores a key name resolved through DeviceKeys, a PEM certificate
 * chain and a renewal instant. load rebuilds it and returns null when any part is unreadable or
 * the leaf certificate has expired, while save and discard delete a key that is no longer
 * referenced.
 */
package ai.tornenix.shell

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tornenix.protocol.PairingClaimed
import tornenix.protocol.ProtocolJson
import java.io.File
import java.time.Instant

class IdentityStore(
    private val dir: File,
    private val keys: DeviceKeys,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val identityFile get() = File(dir, "identity.json")
    private val claimFile get() = File(dir, "claim.json")

    init {
        dir.mkdirs()
    }

    fun load(now: Long = System.currentTimeMillis()): Identity? {
        // A missing or malformed file gives null rather than throwing.
        val stored = runCatching { json.decodeFromString<Stored>(identityFile.readText()) }.getOrNull() ?: return null
        val key = keys.open(stored.key) ?: return null
        val leaf = runCatching { Pem.certificates(stored.chainPem).first() }.getOrNull() ?: return null
        // The first certificate in the chain is the leaf, and an expiry exactly at now already
        // counts as expired.
        if (leaf.notAfter.time <= now) return null
        // Without a readable renewal time, renew after two thirds of the certificate's lifetime.
        val renewAfter = runCatching { Instant.parse(stored.renewAfter).toEpochMilli() }
            .getOrElse { leaf.notBefore.time + (leaf.notAfter.time - leaf.notBefore.time) * 2 / 3 }
        return Identity(key, stored.chainPem, leaf.notAfter.time, renewAfter)
    }

    fun save(identity: Identity) {
        // The old key name is read first so that it can be deleted once the new file is written.
        val oldKey = runCatching { json.decodeFromString<Stored>(identityFile.readText()).key }.getOrNull()
        Files.replace(
            identityFile,
            json.encodeToString(
                Stored.serializer(),
                Stored(identity.key.name, identity.chainPem, Instant.ofEpochMilli(identity.renewAfter).toString()),
            ),
        )
        if (oldKey != null && oldKey != identity.key.name) keys.delete(oldKey)
    }

    fun discard() {
        // If the identity file is unreadable, no key is deleted, but both files still are.
        val key = runCatching { json.decodeFromString<Stored>(identityFile.readText()).key }.getOrNull()
        if (key != null) keys.delete(key)
        identityFile.delete()
        claimFile.delete()
    }

    fun loadClaim(): PairingClaimed? =
        runCatching { ProtocolJson.deviceRead.decodeFromString(PairingClaimed.serializer(), claimFile.readText()) }.getOrNull()

    fun saveClaim(claim: PairingClaimed) =
        Files.replace(claimFile, ProtocolJson.json.encodeToString(PairingClaimed.serializer(), claim))

    fun file(name: String): File = File(dir, name)

    @Serializable
    private data class Stored(val key: String, val chainPem: String, val renewAfter: String)
}
