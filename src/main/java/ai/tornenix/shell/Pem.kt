/*
 * Converts between PEM text and JDK certificate and key types. blocks() extracts each labelled
 * base64 block, certificates() and privateKey() pick blocks by label and parse them, and encode()
 * goes back to PEM.
 */
package ai.tornenix.shell

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Just enough PEM/DER: the platform hands over PEM text, and the crypto underneath speaks keys and chains.
 */
object Pem {
    /**
     * The backreference makes an END line match only the label its BEGIN opened, and the body
     * allows whitespace, so wrapped base64 is captured whole.
     */
    private val block = Regex("""-----BEGIN ([A-Z0-9 ]+)-----([A-Za-z0-9+/=\s]+)-----END \1-----""")

    fun blocks(text: String): List<Pair<String, ByteArray>> =
        block.findAll(text).map { it.groupValues[1] to Base64.getMimeDecoder().decode(it.groupValues[2]) }.toList()

    fun certificates(text: String): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        return blocks(text).filter { it.first == "CERTIFICATE" }
            .map { factory.generateCertificate(ByteArrayInputStream(it.second)) as X509Certificate }
    }

    fun privateKey(text: String): PrivateKey =
        blocks(text).firstOrNull { it.first == "PRIVATE KEY" }
            ?.let { KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(it.second)) }
            ?: error("no PKCS#8 private key in the PEM")

    /**
     * Base64 is wrapped at 64 characters per line, so 100 DER bytes become 136 characters, written
     * as lines of 64, 64 and 8.
     */
    fun encode(
        label: String,
        der: ByteArray,
    ): String =
        "-----BEGIN $label-----\n" +
            Base64.getEncoder().encodeToString(der).chunked(64).joinToString("\n") +
            "\n-----END $label-----\n"
}
