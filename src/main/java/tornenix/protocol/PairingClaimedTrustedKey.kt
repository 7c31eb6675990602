/*
 * Serializable record that pairs a key identifier with its public key string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimedTrustedKey(
    val keyId: String,
    val publicKey: String,
)
