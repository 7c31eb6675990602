// A stand-in for the backend, for this machine only: its fixed test certificate authority, and the
// certificates it signs (nats-server's, the provisional pairing certificates, the device
// certificates of CSRs, and the chain that signs deployment files).
package tornenix.backend

import java.io.StringReader
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest

/** The stand-in's CA (EC P-256, SHA256withECDSA). Its certificate is the inline `tls.ca` of config/device.json. */
object Ca {
    const val CERT_PEM = """-----BEGIN CERTIFICATE-----
MIICATCCAaegAwIBAgIUe0XYjlku25Hw/Y7h5wcqZ0ldvUAwCgYIKoZIzj0EAwIw
TjEaMBgGA1UECgwRVG9ybmVuaXggc3RhbmQtaW4xMDAuBgNVBAMMJ1N0YW5kLWlu
IGJhY2tlbmQgQ0EgKHRoaXMgbWFjaGluZSBvbmx5KTAeFw0yNjEyMTUwNTIxMTBa
Fw00NjEyMTAwNTIxMTBaME4xGjAYBgNVBAoMEVRvcm5lbml4IHN0YW5kLWluMTAw
LgYDVQQDDCdTdGFuZC1pbiBiYWNrZW5kIENBICh0aGlzIG1hY2hpbmUgb25seSkw
WTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAT9P+rKdXQzYEiT0515/vme80x7CEBN
Y3VpOvF4BEQ4cKh7kaY/5nP3sGa860rVZN4EF4Jt3mcxF+tETmH6PoqDo2MwYTAd
BgNVHQ4EFgQUYvQy16inJBs93prZ/eFOR/k4S3gwHwYDVR0jBBgwFoAUYvQy16in
JBs93prZ/eFOR/k4S3gwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAQYw
CgYIKoZIzj0EAwIDSAAwRQIgc63pq9dmjjyYHU2RYfM9GAG+Yf4NI1DmlCQ+rJf2
XcMCIQDS5g8Gta39cyKuTYcKc7xiDkJ0YhWf73pM0US7asM0SA==
-----END CERTIFICATE-----
"""

    /** A fixed key, committed on purpose: this CA is trusted by nothing but this machine's test runs. */
    const val KEY_PEM = """-----BEGIN PRIVATE KEY-----
MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg2iDUyxMYfDTmTK6c
8T4xRIjU0BKgyH4wZlWHgTzRtaChRANCAAT9P+rKdXQzYEiT0515/vme80x7CEBN
Y3VpOvF4BEQ4cKh7kaY/5nP3sGa860rVZN4EF4Jt3mcxF+tETmH6PoqD
-----END PRIVATE KEY-----
"""

    val cert: X509Certificate = pemCert(CERT_PEM)
    val key: PrivateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der(KEY_PEM)))
    private val random = SecureRandom()

    fun newKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** Signs a certificate for [publicKey] under [issuer] (the CA unless given). */
    fun issue(
        cn: String,
        publicKey: PublicKey,
        notAfter: Instant,
        purpose: KeyPurposeId? = null,
        ca: Boolean = false,
        san: List<GeneralName> = emptyList(),
        issuer: Pair<X509Certificate, PrivateKey> = cert to key,
    ): X509Certificate {
        val b = JcaX509v3CertificateBuilder(
            issuer.first,
            BigInteger(127, random),
            Date.from(Instant.now().minusSeconds(60)),
            Date.from(notAfter),
            X500Name("CN=$cn"),
            publicKey,
        )
        b.addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        b.addExtension(Extension.keyUsage, true, KeyUsage(if (ca) KeyUsage.keyCertSign or KeyUsage.cRLSign else KeyUsage.digitalSignature))
        purpose?.let { b.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(it)) }
        if (san.isNotEmpty()) b.addExtension(Extension.subjectAlternativeName, false, GeneralNames(san.toTypedArray()))
        val holder = b.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuer.second))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    /** A CSR (PEM) whose signature holds: its CN and public key. Throws when it is not one. */
    fun readCsr(pem: String): Pair<String, PublicKey> {
        val csr = PEMParser(StringReader(pem)).use { it.readObject() } as? PKCS10CertificationRequest
            ?: throw IllegalArgumentException("not a PKCS#10 request")
        val jca = JcaPKCS10CertificationRequest(csr)
        require(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(jca.publicKey))) { "the CSR signature does not hold" }
        val cn = csr.subject.getRDNs(BCStyle.CN).firstOrNull()?.first?.value?.toString()
            ?: throw IllegalArgumentException("the CSR has no CN")
        return cn to jca.publicKey
    }

    fun pem(label: String, der: ByteArray): String =
        "-----BEGIN $label-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $label-----\n"

    fun pem(cert: X509Certificate): String = pem("CERTIFICATE", cert.encoded)

    fun pemCert(pem: String): X509Certificate =
        java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(der(pem).inputStream()) as X509Certificate

    private fun der(pem: String): ByteArray =
        Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString(""))
}
