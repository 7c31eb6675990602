/*
 * Claimed-pairing message for kotlinx serialization; the nested node and trusted-key types must
 * also be serializable for encoding to work.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimed(
    val v: Long,
    val tenantId: String,
    val deviceId: String,
    val organization: String,
    val node: PairingClaimedNode,
    val deviceName: String,
    val trustedKeys: List<PairingClaimedTrustedKey>,
    val claimedAt: String,
)
