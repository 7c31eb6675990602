/*
 * Starts a real nats-server on a free loopback port, with one connection acting as the backend
 * that answers CSR requests and another as the device that calls requestIdentity. The responder
 * decodes each IdentityCsrRequest, signs its CSR under a test CA and publishes the reply on the
 * message's reply subject. Subjects for dev_gone get a Revoked error instead. The test checks the
 * returned chain, its key and dates, and that a refusal comes back as CertificateRefused carrying
 * the code's name.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Nats
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import tornenix.protocol.IdentityCsrReply
import tornenix.protocol.IdentityCsrReplyCertificate
import tornenix.protocol.IdentityCsrReplyError
import tornenix.protocol.IdentityCsrReplyErrorCode
import tornenix.protocol.IdentityCsrRequest
import tornenix.protocol.ProtocolJson

/** The CSR exchange of pairing, enrollment and renewal, against a responder on a local nats-server. */
class RequestIdentityTest {
    private lateinit var server: Process
    private lateinit var backend: Connection
    private lateinit var device: Connection
    /**
     * A new CA key pair for each test instance; sign issues under it and the test verifies the
     * leaf against its public half.
     */
    private val ca: KeyPair = ec()
    private val notAfter = Instant.parse("2030-01-01T00:00:00Z")

    @Before
    fun start() {
        // Port 0 lets the system pick a free loopback port; the socket is closed at once so
        // nats-server can bind that port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Output is discarded, so a server that fails to start shows up only as connect giving up.
        server = ProcessBuilder("/usr/sbin/nats-server", "-a", "127.0.0.1", "-p", "$port").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        backend = connect(port)
        device = connect(port)
        backend.createDispatcher { msg ->
            val request = ProtocolJson.json.decodeFromString(IdentityCsrRequest.serializer(), String(msg.data))
            // The wildcard subscription matches every device id, and the id token decides the
            // answer: dev_gone is refused, all others are signed.
            val reply = if (msg.subject.startsWith("evt.dev.dev_gone.")) {
                IdentityCsrReply(0, error = IdentityCsrReplyError(IdentityCsrReplyErrorCode.Revoked, "removed"))
            } else {
                // The fourth value is the one the test reads back as renewAfter, and notAfter is
                // also the leaf's expiry.
                IdentityCsrReply(0, certificate = IdentityCsrReplyCertificate(sign(request.csr), "01", "$notAfter", "2029-12-01T00:00:00Z"))
            }
            backend.publish(msg.replyTo, ProtocolJson.json.encodeToString(IdentityCsrReply.serializer(), reply).toByteArray())
        }.subscribe("evt.dev.*.identity.csr")
        // Flushing makes sure the server has registered the subscription before a test sends its
        // first request.
        backend.flush(java.time.Duration.ofSeconds(5))
    }

    @After
    fun stop() {
        // Each close is wrapped so that a failure still lets the server process be stopped.
        runCatching { device.close() }
        runCatching { backend.close() }
        server.destroy()
        // Waiting for exit keeps one test's server from overlapping the next one's.
        server.waitFor()
    }

    @Test
    fun certificateIsTakenAndRefusalRaised() = runBlocking {
        val key = TestKey(ec())
        val identity = requestIdentity(device, "evt.dev.dev_1.identity.csr", "dev_1", key)
        // The leaf's subject is copied from the CSR, so this checks that requestIdentity put
        // CN=dev_1 in it.
        assertEquals("CN=dev_1", identity.chain[0].subjectX500Principal.name)
        assertEquals(key.publicKey, identity.chain[0].publicKey)
        // verify throws if the leaf was not signed by the CA key, which fails the test.
        identity.chain[0].verify(ca.public)
        assertEquals(notAfter.toEpochMilli(), identity.notAfter)
        assertEquals(Instant.parse("2029-12-01T00:00:00Z").toEpochMilli(), identity.renewAfter)
        try {
            requestIdentity(device, "evt.dev.dev_gone.identity.csr", "dev_gone", key)
            fail("a refusal must throw")
        } catch (e: CertificateRefused) {
            assertEquals("Revoked", e.code)
        }
    }

    /** The backend's side: checks the CSR's signature and issues a leaf under [ca], chained with the CA. */
    private fun sign(csrPem: String): String {
        // The PEM must hold exactly one block, or single() throws.
        val csr = PKCS10CertificationRequest(Pem.blocks(csrPem).single().second)
        // Rebuilds the public key from the CSR's SubjectPublicKeyInfo, both to check the CSR's own
        // signature and to place it in the leaf.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(csr.subjectPublicKeyInfo.encoded))
        assertTrue(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(key)))
        val issuer = X500Name("CN=test ca")
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(ca.private)
        // Both certificates get serial ONE and run from now until notAfter.
        fun cert(subject: X500Name, key: PublicKey) = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(issuer, BigInteger.ONE, Date(), Date.from(notAfter), subject, key).build(signer),
        )
        // The leaf comes first, then the self-issued CA certificate, concatenated as PEM text.
        return Pem.encode("CERTIFICATE", cert(csr.subject, key).encoded) +
            Pem.encode("CERTIFICATE", cert(issuer, ca.public).encoded)
    }

    private class TestKey(pair: KeyPair) : DeviceKey {
        override val name = "device-1"
        override val storage = "software"
        override val privateKey: PrivateKey = pair.private
        override val publicKey: PublicKey = pair.public
        override val attestation: Attestation? = null
    }

    private companion object {
        fun ec(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        fun connect(port: Int): Connection {
            // Up to 50 tries 100 ms apart, about 5 seconds. The return inside runCatching leaves
            // connect on the first success, and failed attempts are swallowed.
            repeat(50) {
                runCatching { return Nats.connect("nats://127.0.0.1:$port") }
                Thread.sleep(100)
            }
            error("nats-server did not start on $port")
        }
    }
}
