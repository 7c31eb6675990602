package ai.tornenix.shell

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The shell's configuration: the servers it may reach, its TLS material,
 * its sentinel and its device identity. The identity fields may be absent
 * while the device is still to pair.
 */
@Serializable
data class ShellConfig(
    val servers: List<String>,
    val token: String? = null,
    val tls: TlsConfig,
    val sentinel: String,
    val identity: IdentityConfig? = null,
    val pairing: PairingConfig? = null,
    val deviceType: String? = null,
    val tenantId: String? = null,
    val deviceId: String? = null,
    val trustedKeys: Map<String, String>? = null,
    val heartbeatIntervalS: Int? = null,
    val contentDir: String? = null,
    val storage: StorageConfig? = null,
    val sensors: SensorsConfig? = null
) {
    /** True when the shell is to pair: pairing and identity are set and there is no token. */
    val pairs: Boolean
        get() = pairing != null && token == null && identity != null

    /** Throws IllegalArgumentException if a setting the shell needs is missing. */
    fun check() {
        require(servers.isNotEmpty()) { "configuration is missing servers" }
        require(tls.caFile != null || tls.ca != null) {
            "configuration is missing tls.caFile (or tls.ca)"
        }
        require(token != null || identity != null) {
            "configuration needs a token, an identity, or both"
        }
        // Without a token, pairing stands in for tenantId, deviceId and trustedKeys. Once a token
        // is set, all three are needed even if pairing is configured.
        require(
            (token == null && pairing != null) ||
                (tenantId != null && deviceId != null && trustedKeys != null)
        ) {
            "configuration is missing tenantId, deviceId or trustedKeys (or pairing, to pair)"
        }
        require(pairing == null || identity != null) {
            "pairing needs identity: where to keep the certificate and claim"
        }
        // A token also needs both a certificate and a key, each given as a file or inline.
        require(
            token == null ||
                ((tls.certFile != null || tls.cert != null) &&
                    (tls.keyFile != null || tls.key != null))
        ) {
            "a token needs the development device certificate (tls.certFile and tls.keyFile)"
        }
    }

    companion object {
        /**
         * Keys this class doesn't declare are skipped instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A config that decodes but fails check throws IllegalArgumentException, so parse never
         * returns an unchecked ShellConfig.
         */
        fun parse(text: String): ShellConfig = json.decodeFromString<ShellConfig>(text).also { it.check() }
    }
}
