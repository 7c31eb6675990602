package ai.tornenix.shell

import io.nats.client.Connection
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.future.await
import tornenix.protocol.IdentityCsrReply
import tornenix.protocol.IdentityCsrRequest
import tornenix.protocol.IdentityCsrRequestAttestation
import tornenix.protocol.IdentityCsrRequestKeyStorage
import tornenix.protocol.ProtocolJson

/**
 * A device identity: its [key] and the PEM certificate chain that goes with it, valid until [notAfter] and
 * due for renewal from [renewAfter].
 */
class Identity(
    val key: DeviceKey,
    val chainPem: String,
    val notAfter: Long,
    /** The moment from which the identity is due for renewal. */
    val renewAfter: Long,
) {
    /**
     * Parsed on first access; if parsing throws, the next access tries again.
     */
    val chain: List<X509Certificate> by lazy { Pem.certificates(chainPem) }

    /**
     * A new Credentials on each call, sharing the parsed chain.
     */
    fun credentials() = Credentials(key.privateKey, chain)
}

// Submits this device's CSR on the given subject and returns the
// identity built from the issued certificate chain. A reply that
// carries an error, or no certificate, throws CertificateRefused.
// The reply's notAfter and renewAfter are converted to epoch
// milliseconds.
suspend fun requestIdentity(nc: Connection, subject: String, deviceId: String, key: DeviceKey): Identity {
            val csrPem = Csr.pem(key, deviceId)
            // The storage name maps to the enum by capitalizing its
            // first letter.
            val storage = IdentityCsrRequestKeyStorage.valueOf(key.storage.replaceFirstChar(Char::uppercase))
            val request = IdentityCsrRequest(
                0L,
                csrPem,
                storage,
                key.attestation?.let {
                    // Attestation is sent only when the key has one; otherwise the field is null.
                    IdentityCsrRequestAttestation(format = it.format, evidence = it.evidence)
                },
            )
            val body = ProtocolJson.json
                .encodeToString(IdentityCsrRequest.serializer(), request)
                .toByteArray(Charsets.UTF_8)
            // Waits at most ten seconds; a reply that never arrives fails the await with an
            // exception.
            val reply = nc.requestWithTimeout(subject, body, Duration.ofSeconds(10)).await()
            val csrReply = ProtocolJson.deviceRead.decodeFromString(
                IdentityCsrReply.serializer(),
                reply.data.toString(Charsets.UTF_8),
            )
            // An error wins over a certificate carried in the same reply.
            csrReply.error?.let { throw CertificateRefused(it.code.name, "certificate refused: ${it.code}: ${it.message}") }
            // A reply with neither error nor certificate is refused with code "invalid".
            val certificate = csrReply.certificate
                ?: throw CertificateRefused("invalid", "the reply has no certificate")
            // Timestamp text that is not an ISO-8601 instant throws DateTimeParseException, not
            // CertificateRefused.
            return Identity(
                key = key,
                chainPem = certificate.chainPem,
                notAfter = Instant.parse(certificate.notAfter).toEpochMilli(),
                renewAfter = Instant.parse(certificate.renewAfter).toEpochMilli(),
            )
        }
