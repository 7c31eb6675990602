/*
 * Creates a device key under Robolectric, where the Android keystore is absent. It checks that the
 * key falls back to software storage with a notice, that another KeystoreDeviceKeys instance
 * reopens the same key pair by alias, and that deleting it leaves nothing to open.
 */
package ai.tornenix.player

import java.security.Signature
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeystoreDeviceKeysTest {
    /** Robolectric has no Android keystore: the key is made in software, kept, and opened again. */
    @Test
    fun createAndReopen() {
        val said = ArrayList<String>()
        // The second argument receives the notices the key store reports, one string each.
        val keys = KeystoreDeviceKeys(RuntimeEnvironment.getApplication(), said::add)
        val key = keys.create("pairing-1")
        assertEquals("software", key.storage)
        assertNull(key.attestation)
        assertTrue(said.single(), said.single().contains("pairing-1 is kept in software"))

        // A fresh instance with a no-op notice sink still finds the key, so it is stored outside
        // the object that made it.
        val reopened = KeystoreDeviceKeys(RuntimeEnvironment.getApplication()) {}.open("pairing-1")!!
        assertArrayEquals(key.publicKey.encoded, reopened.publicKey.encoded)
        // Signing with the reopened private key and verifying with the original public key shows
        // both belong to one key pair.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(reopened.privateKey)
            update("csr".toByteArray())
            sign()
        }
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(key.publicKey)
            update("csr".toByteArray())
            verify(signature)
        })

        keys.delete("pairing-1")
        // After delete, open answers null rather than throwing.
        assertNull(keys.open("pairing-1"))
    }
}
