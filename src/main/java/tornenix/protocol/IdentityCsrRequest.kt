/*
 * Serializable CSR request; keyStorage and attestation default to null, so decoding accepts input
 * without them.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class IdentityCsrRequest(
    val v: Long,
    val csr: String,
    val keyStorage: IdentityCsrRequestKeyStorage? = null,
    val attestation: IdentityCsrRequestAttestation? = null,
)
