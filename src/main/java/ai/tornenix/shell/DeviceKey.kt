package ai.tornenix.shell

import java.security.PrivateKey
import java.security.PublicKey

/** A private key held by the platform. */
interface DeviceKey {
    /**
     * The name this key is created, opened and deleted by in DeviceKeys.
     */
    val name: String
    /** Where the platform keeps the private half. */
    val storage: String
    val privateKey: PrivateKey
    val publicKey: PublicKey
    val attestation: Attestation?
}
