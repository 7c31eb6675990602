package ai.tornenix.shell

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import tornenix.protocol.DeploymentFile
import tornenix.protocol.DeploymentFileNetworkProxy
import tornenix.protocol.ProtocolJson

/**
 * Shell-side validation of the signed deployment payload, local handling notes so a consumed
 * payload doesn't re-enroll, and the remembered deployment-wide network settings (the signed proxy).
 */
object Deployments {
    const val SIGNER_URI = "urn:tornenix:signer:deployment"
    /**
     * The fixed prefix must be followed by exactly 43 base64url characters.
     */
    private val TOKEN = Regex("^wlenr_[A-Za-z0-9_-]{43}$")
    private val PROXY = Regex("^https?://[^/?#@]+/?$")

    fun verify(text: String, trustPem: String, now: Instant = Instant.now()): DeploymentCheck {
        val check = SignedFiles.verify(text, trustPem, SIGNER_URI, now)
        val payload = when (check) {
            is SignedCheck.Invalid -> return DeploymentCheck.Invalid(check.reason)
            is SignedCheck.Valid -> check.payload
        }
        val file = shaped(payload) ?: return DeploymentCheck.Invalid("invalid-payload")
        return DeploymentCheck.Valid(file)
    }

    private fun shaped(p: JsonObject): DeploymentFile? {
        val f = runCatching { ProtocolJson.deviceRead.decodeFromJsonElement(DeploymentFile.serializer(), p) }.getOrNull() ?: return null
        fun instant(s: String) = runCatching { Instant.parse(s) }.isSuccess
        // Only version 0 is accepted.
        if (f.v != 0L ||
            !Regex("^https?://").containsMatchIn(f.pairingUrl) ||
            !TOKEN.matches(f.enrollmentToken) ||
            f.nodeName.isEmpty() || !instant(f.issuedAt) || !instant(f.expiresAt)
        ) return null
        val proxy = f.network?.proxy?.url
        if (proxy != null && !PROXY.matches(proxy)) return null
        return f
    }

    /**
     * Decide whether the read payload should start an enrollment. Only a still-valid payload
     * enrolls; an expired one yields a "deployment ended" notice; one that fails verification is
     * logged and yields an "invalid" notice. A payload that was already consumed here is skipped entirely.
     */
    fun enrollmentFrom(
        file: DeploymentText?,
        trustPem: String,
        dir: File,
        now: Instant = Instant.now(),
        log: (String) -> Unit = {},
    ): Enrollment = when {
        file == null -> Enrollment.None
        // Checked before verification, so a consumed payload yields no notice at all, even once
        // expired or no longer verifiable.
        usedBefore(dir, file.text) -> Enrollment.None
        else -> when (val check = verify(file.text, trustPem, now)) {
            is DeploymentCheck.Invalid -> {
                log("the deployment file (${file.source}) is ignored: ${check.reason}")
                Enrollment.Notice("invalid")
            }
            is DeploymentCheck.Valid ->
                if (Instant.parse(check.payload.expiresAt).isAfter(now))
                    // parse cannot fail here because shaped() checked expiresAt. An expiry equal
                    // to now counts as ended.
                    Enrollment.Enroll(check.payload, file.text)
                else Enrollment.Notice("ended")
        }
    }

    // ---- consumed payloads ----

    @Serializable
    private data class Used(val files: List<String> = emptyList())

    private fun usedFile(dir: File) = File(dir, "enrolled.json")

    /**
     * Text is trimmed before hashing, so copies differing only in leading or trailing whitespace
     * share one digest: 64 lowercase hex characters.
     */
    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.trim().toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A missing or unparseable enrolled.json counts as "not used".
     */
    fun usedBefore(dir: File, text: String): Boolean = runCatching {
        Json.decodeFromString(Used.serializer(), usedFile(dir).readText()).files.any { it == digest(text) }
    }.getOrDefault(false)

    fun markUsed(dir: File, text: String) {
        // An unreadable file is treated as empty, so the rewrite keeps only this digest and drops
        // whatever was there.
        val files = runCatching {
            Json.decodeFromString(Used.serializer(), usedFile(dir).readText()).files
        }.getOrDefault(emptyList())
        // A digest already recorded causes no write.
        if (digest(text) in files) return
        dir.mkdirs()
        Files.replace(usedFile(dir), Json.encodeToString(Used.serializer(), Used(files = files + digest(text))))
    }

    // ---- remembered deployment-wide settings ----

    @Serializable
    private data class Network(val proxy: DeploymentFileNetworkProxy? = null)

    private fun networkFile(dir: File) = File(dir, "network.json")

    /** Refresh remembered deployment settings from an enrolled payload. */
    fun rememberNetwork(dir: File, payload: DeploymentFile) {
        dir.mkdirs()
        /**
         * The whole file is replaced, so a payload without a proxy clears any remembered one.
         */
        Files.replace(networkFile(dir), Json.encodeToString(Network.serializer(), Network(payload.network?.proxy)))
    }

    /** The remembered, signed proxy — `null` when none is configured (or nothing was enrolled). */
    fun rememberedProxy(dir: File): DeploymentFileNetworkProxy? = runCatching {
        Json.decodeFromString(Network.serializer(), networkFile(dir).readText()).proxy
    }.getOrNull()

    /** Store the given proxy as the remembered one. */
    fun rememberProxy(dir: File, proxy: DeploymentFileNetworkProxy?) {
        dir.mkdirs()
        Files.replace(networkFile(dir), Json.encodeToString(Network.serializer(), Network(proxy)))
    }
}
