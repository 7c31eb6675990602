package ai.tornenix.shell

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature

/**
 * Builds a PKCS#10 certificate signing request in DER by hand and derives pairing ids from
 * public keys.
 */
object Csr {

    private val COMMON_NAME_OID = hex("0603550403")
    private val ECDSA_SHA256 = hex("06082a8648ce3d040302")

    fun pem(key: DeviceKey, commonName: String): String {
        val name = seq(tlv(0x31, seq(COMMON_NAME_OID, tlv(0x0C, commonName.toByteArray()))))

        // version 0, subject, public key info, then an empty [0] attributes set
        val info = seq(
            tlv(0x02, byteArrayOf(0x00)),
            name,
            key.publicKey.encoded,
            tlv(0xa0),
        )

        // The signature covers these exact info bytes, which are reused unchanged in the outer
        // sequence.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key.privateKey)
            update(info)
            sign()
        }

        // The leading zero byte in the BIT STRING counts unused bits; the algorithm identifier has
        // no parameters.
        return Pem.encode("CERTIFICATE REQUEST", seq(info, seq(ECDSA_SHA256), tlv(0x03, byteArrayOf(0x00), signature)))
    }

    /**
     * The first 16 bytes of the SHA-256 of the encoded public key, written as 26 Crockford base32
     * digits, counting from the low end.
     */
    fun pairingIdOf(publicKey: PublicKey): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)
        // Sign 1 keeps the 128 bits unsigned; 26 digits of 5 bits cover 130, so the first digit is
        // always 0 to 3.
        var value = BigInteger(1, digest.copyOf(16))
        val digits = "0123456789abcdefghjkmnpqrstvwxyz"
        val body = StringBuilder()
        repeat(26) {
            body.insert(0, digits[value.and(BigInteger.valueOf(31)).toInt()])
            value = value.shiftRight(5)
        }
        return "pai_$body"
    }

    private fun seq(vararg parts: ByteArray): ByteArray = tlv(0x30, *parts)

    private fun tlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { m, item -> m + item }
        val out = ByteArrayOutputStream().apply {
            write(tag)
            write(length(body.size))
            write(body)
        }
        return out.toByteArray()
    }

    /**
     * Short form below 128, otherwise 0x81 or 0x82 plus one or two length bytes, so a body must
     * stay under 65536 bytes.
     */
    private fun length(n: Int): ByteArray = when {
        n < 0x80 -> byteArrayOf(n.toByte())
        n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
        else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
    }

    private fun hex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
