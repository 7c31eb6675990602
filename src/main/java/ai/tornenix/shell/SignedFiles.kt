/*
 * Checks a compact ES256 JWS and returns its payload only when every step passes; otherwise it
 * returns the reason of the first step that fails. verify runs in a fixed order: parse the parts,
 * read the two x5c certificates, chain them to a pinned self-signed root, check dates, check the
 * signer identity, then check the signature.
 */
package ai.tornenix.shell

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// Verification only: a compact ES256 JWS whose x5c chain (leaf, intermediate)
// must lead to a self-signed root from the pinned trust PEM.
internal object SignedFiles {
    private const val CODE_SIGNING = "1.3.6.1.5.5.7.3.3"
    private val PART = Regex("^[A-Za-z0-9_-]+$")
    private val json = Json { ignoreUnknownKeys = false }

    /** Check a compact JWS against a PEM trust root, the expected signer URI and the time [now]. */
    fun verify(text: String, trustPem: String, signerUri: String, now: Instant): SignedCheck {
        val parts = text.trim().split(".")
        // Needs three dot-separated base64url parts with no padding, and no part may be empty.
        if (parts.size != 3 || !parts.all { PART.matches(it) }) return SignedCheck.Invalid("malformed")
        val header: JsonObject
        val payload: JsonObject
        try {
            header = json.parseToJsonElement(String(b64url(parts[0]))).jsonObject
            payload = json.parseToJsonElement(String(b64url(parts[1]))).jsonObject
        } catch (e: Exception) {
            return SignedCheck.Invalid("malformed")
        }
        val x5c = header["x5c"] as? JsonArray
        // alg counts only as a JSON string, so a number or null gives null and fails the header
        // check.
        val alg = (header["alg"] as? JsonPrimitive)?.let { if (it.isString) it.content else null }
        if (alg != "ES256" || x5c == null || x5c.size != 2 ||
            x5c.any { (it as? JsonPrimitive)?.isString != true }
        ) return SignedCheck.Invalid("bad-header")
        val chain = try {
            val cf = CertificateFactory.getInstance("X.509")
            x5c.map {
                cf.generateCertificate(ByteArrayInputStream(
                    Base64.getDecoder().decode((it as JsonPrimitive).content))) as X509Certificate
            }
        } catch (e: Exception) {
            return SignedCheck.Invalid("bad-header")
        }
        val (leaf, intermediate) = chain
        // Roots are tried in PEM order, and the first one whose signature verifies on the
        // intermediate is used.
        val root = roots(trustPem).firstOrNull { issued(intermediate, it) }
        // basicConstraints is -1 for a non-CA, so the intermediate must be a CA and the leaf must
        // not.
        if (root == null || intermediate.basicConstraints < 0 ||
            leaf.basicConstraints >= 0 || !issued(leaf, intermediate)
        ) return SignedCheck.Invalid("untrusted-chain")
        val at = Date.from(now)
        // before and after are strict, so a time exactly at notBefore or notAfter still passes.
        if (listOf(leaf, intermediate, root).any { at.before(it.notBefore) || at.after(it.notAfter) })
            return SignedCheck.Invalid("expired")
        val names = leaf.subjectAlternativeNames?.toList() ?: emptyList()
        // Exactly one SAN, of type 6 (uniformResourceIdentifier), equal to the signer URI.
        if (names.size != 1 || names[0][0] != 6 ||
            names[0][1] != signerUri || leaf.extendedKeyUsage?.contains(CODE_SIGNING) != true
        ) return SignedCheck.Invalid("wrong-signer")
        val verified = try {
            Signature.getInstance("SHA256withECDSA").apply {
                // The signed input is the header and payload text exactly as received, not
                // re-encoded JSON.
                initVerify(leaf.publicKey); update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            }.verify(der(b64url(parts[2])))
        } catch (e: Exception) {
            // Any error here, including der rejecting a signature that is not 64 bytes, ends as
            // bad-signature.
            false
        }
        return if (verified) SignedCheck.Valid(payload) else SignedCheck.Invalid("bad-signature")
    }

    private fun b64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

    private fun issued(child: X509Certificate, parent: X509Certificate): Boolean =
        child.issuerX500Principal == parent.subjectX500Principal &&
            runCatching { child.verify(parent.publicKey) }.isSuccess

    /** Self-signed CA certificates from [pem]. */
    private fun roots(pem: String): List<X509Certificate> =
        Pem.certificates(pem).filter { it.basicConstraints >= 0 && issued(it, it) }

    /** Converts a raw r||s ES256 signature to the DER form the JCA expects. */
    private fun der(raw: ByteArray): ByteArray {
        require(raw.size == 64) { "an ES256 signature is 64 bytes" }
        fun derInteger(b: ByteArray): ByteArray {
            // toByteArray drops leading zeros and adds a 0x00 when the top bit is set, so each
            // integer is 1 to 33 bytes; for example, r starting 0x80 gives 33 bytes.
            val v = BigInteger(1, b).toByteArray()
            return byteArrayOf(2, v.size.toByte()) + v
        }
        val body = derInteger(raw.copyOfRange(0, 32)) + derInteger(raw.copyOfRange(32, 64))
        // The body is at most 70 bytes, so one short-form length byte suffices.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
