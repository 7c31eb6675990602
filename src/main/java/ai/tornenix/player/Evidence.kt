package ai.tornenix.player

import ai.tornenix.shell.Attestation

import java.security.cert.Certificate
import java.util.Base64

/**
 * A key attestation chain as evidence: the DER encodings of the certificates, concatenated and
 * base64-encoded. A chain of fewer than two certificates gives none.
 */
object Evidence {
    fun of(chain: List<Certificate>): Attestation? {
        // A chain with only a leaf certificate, or none, gives no evidence.
        if (chain.size < 2) return null
        // Order is kept, so two certificates of 500 and 600 bytes give 1100 bytes, which is 1468
        // base64 characters.
        val der = chain.fold(ByteArray(0)) { acc, cert -> acc + cert.encoded }
        return Attestation("android-key", Base64.getEncoder().encodeToString(der))
    }
}
