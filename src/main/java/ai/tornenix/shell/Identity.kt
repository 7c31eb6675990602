package ai.tornenix.shell

import java.security.cert.X509Certificate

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
