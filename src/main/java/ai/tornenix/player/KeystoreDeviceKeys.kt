/*
 * Creates, opens and deletes named EC P-256 signing keys, preferring the Android keystore and
 * falling back to a software pair written as two files in the app's files directory. create
 * generates in the keystore and then reads the key back through keystoreKey, so a new keystore key
 * carries the same storage label and certificate chain that open would report. Any exception on
 * that path switches to the software pair. open checks the keystore first and then the files, and
 * delete tries both places whichever one holds the name.
 */
package ai.tornenix.player

import ai.tornenix.shell.Attestation
import ai.tornenix.shell.DeviceKey
import ai.tornenix.shell.DeviceKeys

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties

import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The device keys: EC P-256 in the Android keystore, attested where the box can. Where the
 * keystore is missing or refuses the key, a software key kept under the app's files stands in,
 * and [log] says so.
 */
class KeystoreDeviceKeys(
    private val context: Context,
    private val log: (String) -> Unit,
) : DeviceKeys {

    /**
     * The one DeviceKey handed out. storage is "hardware" only when KeyInfo reports secure
     * hardware. attestation is always null for file-backed keys.
     */
    private class Key(
        override val name: String,
        override val storage: String,
        override val privateKey: PrivateKey,
        override val publicKey: PublicKey,
        override val attestation: Attestation?,
    ) : DeviceKey

    /** The software keys: the private half as PKCS#8, the public half as X.509. */
    private val dir get() = File(context.filesDir, "keys")

    override fun create(name: String): DeviceKey =
        try {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
            // NONE as well as SHA-256: a TLS stack signs the digest it made itself.
            generator.initialize(
                KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(name.toByteArray())
                    .build(),
            )
            // The returned pair is discarded and the key is read back from the store, so its
            // attestation comes from the stored certificate chain.
            generator.generateKeyPair()
            // A key that was generated but cannot be read back also ends in the catch below, and
            // the name then gets a software key.
            keystoreKey(name) ?: error("the keystore lost it")
        } catch (e: Exception) {
            log("The Android keystore gave no key (${e.message}); $name is kept in software.")
            // This pair comes from the default provider, not the keystore, and it overwrites any
            // existing files of the same name.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(CURVE)) }.generateKeyPair()
            dir.mkdirs()
            File(dir, "$name.key").writeBytes(pair.private.encoded)
            File(dir, "$name.pub").writeBytes(pair.public.encoded)
            Key(name, "software", pair.private, pair.public, null)
        }

    /**
     * A keystore error counts as absence, so a software key with the same name is still found when
     * the keystore fails.
     */
    override fun open(name: String): DeviceKey? =
        runCatching { keystoreKey(name) }.getOrNull() ?: softwareKey(name)

    /**
     * Deleting a name that exists nowhere is not an error: the keystore failure is swallowed, and
     * File.delete just returns false.
     */
    override fun delete(name: String) {
        runCatching { keystore().deleteEntry(name) }
        File(dir, "$name.key").delete()
        File(dir, "$name.pub").delete()
    }

    private fun keystore(): KeyStore = KeyStore.getInstance(STORE).apply { load(null) }

    private fun keystoreKey(name: String): DeviceKey? {
        val store = keystore()
        // Returns null for a missing alias and for an entry that is not a private-key entry.
        val entry = store.getEntry(name, null) as? KeyStore.PrivateKeyEntry ?: return null
        val key = entry.privateKey
        // If the factory can't produce KeyInfo for this key, the key is labelled software.
        val secure = runCatching {
            @Suppress("DEPRECATION")
            KeyFactory.getInstance(key.algorithm, STORE).getKeySpec(key, KeyInfo::class.java).isInsideSecureHardware
        }.getOrDefault(false)
        // The public key comes from the entry's own certificate. A missing chain reaches
        // Evidence.of as an empty list.
        return Key(
            name,
            if (secure) "hardware" else "software",
            key,
            entry.certificate.publicKey,
            Evidence.of(store.getCertificateChain(name)?.toList().orEmpty()),
        )
    }

    private fun softwareKey(name: String): DeviceKey? {
        // Both files must exist. If either one is missing, the name reads as having no software
        // key.
        val private = File(dir, "$name.key").takeIf { it.isFile } ?: return null
        val public = File(dir, "$name.pub").takeIf { it.isFile } ?: return null
        val factory = KeyFactory.getInstance("EC")
        return Key(
            name,
            "software",
            factory.generatePrivate(PKCS8EncodedKeySpec(private.readBytes())),
            factory.generatePublic(X509EncodedKeySpec(public.readBytes())),
            null,
        )
    }

    private companion object {
        const val STORE = "AndroidKeyStore"
        const val CURVE = "secp256r1"
    }
}
