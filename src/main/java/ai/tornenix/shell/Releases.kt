package ai.tornenix.shell

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import tornenix.protocol.PlayerRelease
import tornenix.protocol.PlayerReleaseShell
import tornenix.protocol.ProtocolJson

/**
 * Verifies signed release bundles, decides whether an installed build
 * may take one, and checks a finished download against the release.
 */
object Releases {
    /** Upper bound for accepted version codes. */
    private const val MAX_VERSION_CODE: Long = 2_100_000_000

    private val SHA256: Regex = Regex("^[0-9a-f]{64}$")
    private val COMMIT: Regex = Regex("^[0-9a-f]{40}$")
    private val SEMVER: Regex = Regex("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(-[0-9A-Za-z.-]+)?$")
    private val PACKAGE: Regex = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    private val STACK: Regex = Regex("^[a-z][a-z0-9-]{0,31}$")
    private val BOX: Regex = Regex("^[a-z][a-zA-Z0-9]{0,31}$")
    private val ABI: Regex = Regex("^[a-z0-9_-]{1,32}$")

    /** The fixed authority URI of the Tornenix release signer. */
    const val SIGNER_URI: String = "urn:tornenix:signer:release"

    /** The success codes of [judge] and [checkDownload]. */
    const val INSTALL: String = "install"
    const val OK: String = "ok"

    /** Accept a release document ONLY when the signature verifies AND
     * the inner payload is shaped exactly; a verified-but-misshapen
     * bundle is refused exactly like a bad signature (never accepted
     * on signature alone). */
    fun verify(text: String, trustPem: String, now: Instant = Instant.now()): ReleaseCheck =
        when (val check = SignedFiles.verify(text, trustPem, SIGNER_URI, now)) {
            is SignedCheck.Invalid -> ReleaseCheck.Invalid(check.reason)
            is SignedCheck.Valid -> shaped(check.payload)?.let { ReleaseCheck.Valid(it) }
                ?: ReleaseCheck.Invalid("invalid-payload")
        }

    /** Decide whether an installed box may take a given release bundle. */
    fun judge(release: PlayerRelease, box: InstalledBuild): String {
        if (wire(release.shell) != box.shell
            || release.`package` != box.packageName
            || release.stack != box.stack
            || release.box != box.box) return "wrong-target"
        // Strictly newer: equal does not recommend.
        if (release.versionCode <= box.versionCode) return "not-newer"
        if (box.sdk < release.minSdk) return "needs-newer-android"
        // No `abis` means no ABI preference - any build may take it.
        val abis = release.abis
        if (abis != null) {
            // An empty list matches no box. shaped already refuses one, but judge can be given a
            // release that never went through verify.
            if (abis.isEmpty() || abis.none { it in box.abis }) return "wrong-abi"
        }
        // The signer is checked last, so "other-signer" is only returned for an otherwise eligible
        // release.
        return if (release.certificate == box.certificate) INSTALL else "other-signer"
    }

    /** Check a finished download against its release. Facts that cannot
     * be read count as a mismatch. */
    fun checkDownload(release: PlayerRelease, file: File, facts: (File) -> ApkFacts?): String {
        // Size is checked before hashing, so a short or oversized file is refused without reading
        // it. A missing path or a directory also gives "bad-size".
        if (!file.isFile || file.length() != release.apk.bytes) return "bad-size"
        if (sha256(file) != release.apk.sha256) return "bad-hash"
        // A facts reader that throws and one that returns null both end as "apk-mismatch".
        val identity = runCatching { facts(file) }.getOrNull() ?: return "apk-mismatch"
        return if (identity.packageName == release.`package`
            && identity.versionCode == release.versionCode
            && identity.certificate == release.certificate
        ) OK else "apk-mismatch"
    }

    /** The decoded release when the payload decodes and every field is
     * within its bounds, otherwise `null`. */
    private fun shaped(payload: JsonObject): PlayerRelease? {
        // A payload that fails to decode is refused the same way as an out-of-bounds field.
        val release = runCatching {
            ProtocolJson.deviceRead.decodeFromJsonElement(PlayerRelease.serializer(), payload)
        }.getOrNull() ?: return null
        // Only document version 0 is accepted.
        if (release.v != 0L) return null
        if (!PACKAGE.matches(release.`package`) || release.`package`.length > 255) return null
        if (!STACK.matches(release.stack)) return null
        if (!BOX.matches(release.box)) return null
        if (release.versionCode !in 1..MAX_VERSION_CODE) return null
        if (!SEMVER.matches(release.versionName)) return null
        if (!COMMIT.matches(release.commit)) return null
        if (release.minSdk !in 1..1000) return null
        release.abis?.let {
            // Between 1 and 8 entries, with no duplicates.
            if (it.size !in 1..8 || it.toSet().size != it.size) return null
            if (it.any { candidate -> !ABI.matches(candidate) }) return null
        }
        if (!SHA256.matches(release.apk.sha256)) return null
        if (release.apk.bytes !in 1..2_147_483_647L) return null
        if (!SHA256.matches(release.certificate)) return null
        // The parsed value is discarded; this only requires publishedAt to parse as an ISO-8601
        // instant.
        runCatching { Instant.parse(release.publishedAt) }.getOrElse { return null }
        release.restores?.let {
            if (it.versionCode !in 1..MAX_VERSION_CODE || !SEMVER.matches(it.versionName)) return null
        }
        release.notes?.let {
            if (it.length !in 1..2000) return null
        }
        return release
    }

    /**
     * Compares by the shell's JSON-encoded string form, not its Kotlin name, so it matches the
     * string that box.shell holds. A shell that does not encode to a JSON primitive throws here.
     */
    private fun wire(shell: PlayerReleaseShell): String =
        ProtocolJson.json.encodeToJsonElement(
            PlayerReleaseShell.serializer(),
            shell,
        ).jsonPrimitive.content

    /** The lowercase hex SHA-256 of a file's bytes. */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formatting a Byte with %02x adds 256 to negative values, so -1 becomes "ff" and every
        // byte yields exactly two lowercase digits.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
