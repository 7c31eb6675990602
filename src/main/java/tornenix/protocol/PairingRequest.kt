package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Request to pair a device, carrying its CSR and optional device details.
 */
@Serializable
data class PairingRequest(
    val v: Long,
    val csr: String,
    val deviceType: String,
    val model: String? = null,
    val resolution: PairingRequestResolution? = null,
    val locale: String? = null,
    val shellVersion: String? = null,
    val keyStorage: PairingRequestKeyStorage? = null,
    val attestation: PairingRequestAttestation? = null,
    val enrollmentToken: String? = null,
)
