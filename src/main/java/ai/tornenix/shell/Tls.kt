/*
 * Builds a client SSLContext that trusts only the certificates parsed from a PEM string and, when
 * given one, offers a single key and chain through a fixed-alias key manager.
 */
package ai.tornenix.shell

import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509KeyManager

/**
 * Mutual-TLS contexts: the certificates in the trust PEM become the trust
 * manager; the device certificate chain + key, when both are present, become
 * the key manager. Without them the context presents no client certificate.
 */
internal object Tls {
    fun context(trustPem: String, key: PrivateKey?, chain: List<X509Certificate>): SSLContext {
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with nulls creates an empty store, so only the PEM certificates end up
            // trusted.
            load(null, null)
            // Each alias carries the certificate's position so entries don't overwrite one
            // another.
            Pem.certificates(trustPem).forEachIndexed { index, certificate ->
                setCertificateEntry("tornenix-$index", certificate)
            }
        }
        val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustFactory.init(trust)

        // A key and a non-empty chain are both required; if either is missing, the key managers
        // stay null.
        val keyManagers = if (key != null && chain.isNotEmpty()) {
            arrayOf<KeyManager>(Presenting(key, chain.toTypedArray()))
        } else null

        return SSLContext.getInstance("TLS").apply {
            init(keyManagers, trustFactory.trustManagers, null)
        }
    }

    private class Presenting(
        private val key: PrivateKey,
        private val chain: Array<X509Certificate>,
    ) : X509KeyManager {
        /**
         * Every request gets the alias "device", and the getters below ignore the alias, so the
         * one key and chain are offered whatever key type or issuers the server asks for.
         */
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = "device"
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): Nothing? = null
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("device")
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Nothing? = null
        override fun getCertificateChain(alias: String?) = chain
        override fun getPrivateKey(alias: String?) = key
    }
}
