// A stand-in for the backend, for this machine only (loopback). It pairs devices, signs their
// certificates, answers their requests, prints what they send, and lets an operator (or a test,
// in-process) claim codes, publish states and emergencies, call RPCs and write deployment files.
package tornenix.backend

import io.nats.client.Connection
import io.nats.client.KeyValue
import io.nats.client.Message
import io.nats.client.api.KeyValueConfiguration
import io.nats.client.api.StorageType
import java.io.File
import java.net.URLConnection
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.KeyPurposeId
import tornenix.protocol.AdDecision
import tornenix.protocol.AdDecisionNoAd
import tornenix.protocol.AdDecisionNoAdReason
import tornenix.protocol.DeploymentFile
import tornenix.protocol.DeviceDescribed
import tornenix.protocol.DeviceState
import tornenix.protocol.DeviceStateManifest
import tornenix.protocol.DeviceStateScreenPin
import tornenix.protocol.EmergencyMessage
import tornenix.protocol.EmergencyMessageMsgType
import tornenix.protocol.EmergencyMessagePresentation
import tornenix.protocol.EmergencyMessageSeverity
import tornenix.protocol.EmergencyMessageSource
import tornenix.protocol.EmergencyMessageStatus
import tornenix.protocol.EmergencyMessageTargets
import tornenix.protocol.EnvelopeRequest
import tornenix.protocol.EnvelopeRequestFrom
import tornenix.protocol.IdentityCsrReply
import tornenix.protocol.IdentityCsrReplyCertificate
import tornenix.protocol.IdentityCsrReplyError
import tornenix.protocol.IdentityCsrReplyErrorCode
import tornenix.protocol.IdentityCsrRequest
import tornenix.protocol.Manifest
import tornenix.protocol.ManifestBlob
import tornenix.protocol.ManifestWindow
import tornenix.protocol.PairingClaimed
import tornenix.protocol.PairingClaimedNode
import tornenix.protocol.PairingClaimedTrustedKey
import tornenix.protocol.PairingCodeReply
import tornenix.protocol.PairingCodeReplyCode
import tornenix.protocol.PairingCodeReplyError
import tornenix.protocol.PairingCodeReplyErrorCode
import tornenix.protocol.PairingReply
import tornenix.protocol.PairingReplyError
import tornenix.protocol.PairingReplyErrorCode
import tornenix.protocol.PairingReplyPairing
import tornenix.protocol.PairingRequest
import tornenix.protocol.ProtocolJson

class Backend(
    val natsPort: Int = 4222,
    val httpPort: Int = 8480,
    val httpsPort: Int = 8443,
    internal val log: (String) -> Unit = ::println,
) : AutoCloseable {
    /** An open pairing window: the probe key, its code, and the claim once there is one. */
    class Pairing(val pairingId: String, val key: PublicKey, val notAfter: Instant, var code: String, var codeExpiresAt: Instant, var claim: PairingClaimed? = null)

    /** A device this run knows: claimed here, or heard from. */
    class Device(val deviceId: String, var name: String, var node: String, @Volatile var heartbeat: JsonObject? = null, @Volatile var seenAt: Instant? = null)

    /** An RPC's answer, and for a job the events up to its end. */
    class Call(val reply: JsonObject, val events: List<JsonObject>)

    val pairings = ConcurrentHashMap<String, Pairing>()
    val devices = ConcurrentHashMap<String, Device>()
    private val tokens = ConcurrentHashMap<String, Pair<String, Instant>>()
    private val random = SecureRandom()
    private val json = ProtocolJson.json
    private val read = ProtocolJson.deviceRead

    lateinit var workDir: File
    private lateinit var nats: NatsServer
    private lateinit var nc: Connection
    private lateinit var state: KeyValue
    private lateinit var emergency: KeyValue
    private lateinit var web: Web
    /** The leaf and intermediate that sign deployment files (x5c); the root is the CA. */
    private lateinit var signer: Triple<java.security.cert.X509Certificate, java.security.cert.X509Certificate, java.security.PrivateKey>

    val pairingUrl get() = "http://127.0.0.1:$httpPort/pairing"
    val blobUrl get() = "http://127.0.0.1:$httpPort/blobs/{hash}"

    fun start(workDir: File): Backend {
        this.workDir = workDir.absoluteFile.apply { mkdirs() }
        val year = Instant.now().plus(365, ChronoUnit.DAYS)
        val local = listOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost"))
        val serverKey = Ca.newKey()
        val serverCert = Ca.issue("127.0.0.1", serverKey.public, year, KeyPurposeId.id_kp_serverAuth, san = local)
        nats = NatsServer(File(this.workDir, "nats"), natsPort, serverCert, serverKey.private)
        try {
            setUp(serverCert, serverKey.private)
        } catch (e: Exception) {
            close()
            throw e
        }
        log("backend stand-in: nats tls://127.0.0.1:$natsPort, pairing $pairingUrl, uploads https://127.0.0.1:$httpsPort/uploads/, work ${this.workDir}")
        return this
    }

    /** The stand-in's own connection, the buckets, the deployment signer, the responders and the web listeners. */
    private fun setUp(serverCert: java.security.cert.X509Certificate, serverKey: java.security.PrivateKey) {
        val year = Instant.now().plus(365, ChronoUnit.DAYS)
        val me = Ca.newKey()
        nc = nats.connect("backend", Ca.issue("backend", me.public, year, KeyPurposeId.id_kp_clientAuth), me.private)
        val kvm = nc.keyValueManagement()
        for (bucket in listOf("state", "emergency")) {
            if (bucket !in kvm.bucketNames) kvm.create(KeyValueConfiguration.builder().name(bucket).storageType(StorageType.File).build())
        }
        state = nc.keyValue("state")
        emergency = nc.keyValue("emergency")

        val middleKey = Ca.newKey()
        val middle = Ca.issue("Stand-in deployment signing CA", middleKey.public, year, ca = true)
        val leafKey = Ca.newKey()
        val leaf = Ca.issue(
            "Stand-in deployment signer", leafKey.public, year, KeyPurposeId.id_kp_codeSigning,
            san = listOf(GeneralName(GeneralName.uniformResourceIdentifier, "urn:tornenix:signer:deployment")),
            issuer = middle to middleKey.private,
        )
        signer = Triple(leaf, middle, leafKey.private)

        respond()
        web = Web(this, serverCert, serverKey)
    }

    // ---- NATS ----

    private fun respond() {
        val d = nc.createDispatcher { m -> runCatching { on(m) }.onFailure { log("! ${m.subject}: ${it.message}") } }
        listOf(
            "pairing.*.code", "pairing.*.csr", "evt.dev.*.identity.csr", "evt.dev.*.describe", "evt.dev.*.ads.request",
            "evt.dev.*.settings", "evt.dev.*.job.>",
            "tel.dev.*.heartbeat", "tel.dev.*.play", "tel.dev.*.error",
        ).forEach { d.subscribe(it) }
    }

    private fun on(m: Message) {
        val t = m.subject.split(".")
        val text = String(m.data, Charsets.UTF_8)
        when {
            t[0] == "pairing" && t[2] == "code" -> reply(m, PairingCodeReply.serializer(), code(t[1]))
            t[0] == "pairing" && t[2] == "csr" -> reply(m, IdentityCsrReply.serializer(), pairingCsr(t[1], text))
            else -> {
                val id = t[2]
                val device = seen(id)
                when (t.drop(3).joinToString(".")) {
                    "identity.csr" -> reply(m, IdentityCsrReply.serializer(), sign(text, id))
                    "describe" -> {
                        log("describe $id: $text")
                        reply(m, DeviceDescribed.serializer(), DeviceDescribed(0, listOf(device.node)))
                    }
                    "ads.request" -> {
                        val requestId = runCatching { (read.parseToJsonElement(text).jsonObject["requestId"] as JsonPrimitive).content }.getOrDefault("")
                        reply(m, AdDecision.serializer(), AdDecision(0, requestId, noAd = AdDecisionNoAd(AdDecisionNoAdReason.Unavailable, "this stand-in has no ad service")))
                    }
                    "heartbeat" -> {
                        device.heartbeat = runCatching { read.parseToJsonElement(text).jsonObject }.getOrNull()
                        log("heartbeat $id: $text")
                    }
                    "settings" -> log("settings $id: $text")
                    else -> log("${t[0]}.${t.drop(3).joinToString(".")} $id: $text")
                }
            }
        }
    }

    private fun <T> reply(m: Message, serializer: KSerializer<T>, value: T) {
        m.replyTo?.let { nc.publish(it, json.encodeToString(serializer, value).toByteArray()) }
    }

    private fun seen(id: String): Device =
        devices.computeIfAbsent(id) { Device(id, id, NODE) }.also { it.seenAt = Instant.now() }

    // ---- pairing ----

    /** The pairing POST: a provisional certificate for the probe key, and a code (or, with a known enrollment token, the claim at once). */
    fun pair(body: String): PairingReply {
        val request = runCatching { read.decodeFromString(PairingRequest.serializer(), body) }.getOrNull()
            ?: return PairingReply(0, error = PairingReplyError(PairingReplyErrorCode.InvalidCsr, "not a pairing request"))
        val (pid, key) = try {
            Ca.readCsr(request.csr).also { require(PAIRING_ID.matches(it.first)) { "the CN is not a pairing id" } }
        } catch (e: Exception) {
            return PairingReply(0, error = PairingReplyError(PairingReplyErrorCode.InvalidCsr, e.message ?: "invalid CSR"))
        }
        val now = Instant.now()
        val notAfter = now.plus(30, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)
        val cert = Ca.issue(pid, key, notAfter, KeyPurposeId.id_kp_clientAuth)
        val p = Pairing(pid, key, notAfter, newCode(), now.plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS))
        pairings[pid] = p
        val token = request.enrollmentToken?.let { tokens[it] }?.takeIf { it.second.isAfter(now) }
        log("pairing $pid (${request.deviceType}${request.model?.let { " $it" } ?: ""}): " + if (token != null) "enrolled by token for ${token.first}" else "code ${p.code}")
        if (token != null) p.claim = claimFor(p, token.first, token.first)
        return PairingReply(
            0,
            PairingReplyPairing(
                pid, Ca.pem(cert) + Ca.CERT_PEM, notAfter.toString(),
                if (token == null) p.code else null,
                if (token == null) p.codeExpiresAt.toString() else null,
                if (token == null) qrUrl(p.code) else null,
            ),
        )
    }

    private fun code(pid: String): PairingCodeReply {
        val p = pairings[pid]
        val now = Instant.now()
        if (p == null || now.isAfter(p.notAfter)) {
            return PairingCodeReply(0, error = PairingCodeReplyError(PairingCodeReplyErrorCode.Expired, "the pairing window is closed"))
        }
        p.claim?.let { return PairingCodeReply(0, claimed = it) }
        if (!now.isBefore(p.codeExpiresAt)) {
            p.code = newCode()
            p.codeExpiresAt = now.plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)
            log("pairing $pid: new code ${p.code}")
        }
        return PairingCodeReply(0, code = PairingCodeReplyCode(p.code, p.codeExpiresAt.toString(), qrUrl(p.code)))
    }

    /** Claims the open pairing window that shows [code]: publishes the claim on `pairing.<pid>.claimed`. */
    fun claim(code: String, name: String? = null): PairingClaimed {
        val now = Instant.now()
        val p = pairings.values.firstOrNull { it.claim == null && it.code.equals(code.trim(), true) && now.isBefore(it.codeExpiresAt) && now.isBefore(it.notAfter) }
            ?: throw IllegalArgumentException("no open pairing shows the code $code")
        val claim = claimFor(p, name, "This machine")
        p.claim = claim
        nc.publish("pairing.${p.pairingId}.claimed", json.encodeToString(PairingClaimed.serializer(), claim).toByteArray())
        log("claimed ${p.pairingId} as ${claim.deviceId}")
        return claim
    }

    private fun claimFor(p: Pairing, name: String?, nodeName: String): PairingClaimed {
        val deviceId = "dev_" + base32(26)
        devices[deviceId] = Device(deviceId, name ?: "Device ${deviceId.takeLast(4)}", NODE)
        return PairingClaimed(
            0, TENANT, deviceId, "Stand-in organization", PairingClaimedNode(NODE, nodeName, emptyList()),
            devices[deviceId]!!.name, listOf(PairingClaimedTrustedKey(KEY_ID, publicKey())), Instant.now().toString(),
        )
    }

    /** The CSR of a claimed pairing: the probe key again, with the device id as CN. */
    private fun pairingCsr(pid: String, text: String): IdentityCsrReply {
        val p = pairings[pid]
        val claim = p?.claim ?: return refused("the pairing $pid is not claimed")
        val key = runCatching { Ca.readCsr(read.decodeFromString(IdentityCsrRequest.serializer(), text).csr).second }.getOrNull()
        if (key != p.key) return refused("the CSR is not made with the pairing key")
        return sign(text, claim.deviceId)
    }

    /** A device certificate (30 days, renewal after 20) for a CSR whose CN is [deviceId]. */
    private fun sign(text: String, deviceId: String): IdentityCsrReply {
        val (cn, key) = try {
            Ca.readCsr(read.decodeFromString(IdentityCsrRequest.serializer(), text).csr)
        } catch (e: Exception) {
            return IdentityCsrReply(0, error = IdentityCsrReplyError(IdentityCsrReplyErrorCode.InvalidCsr, e.message ?: "invalid CSR"))
        }
        if (cn != deviceId) return refused("the CSR names $cn, not $deviceId")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val cert = Ca.issue(deviceId, key, now.plus(30, ChronoUnit.DAYS), KeyPurposeId.id_kp_clientAuth)
        log("certificate for $deviceId, serial ${cert.serialNumber.toString(16)}")
        return IdentityCsrReply(
            0,
            IdentityCsrReplyCertificate(
                Ca.pem(cert) + Ca.CERT_PEM, cert.serialNumber.toString(16),
                cert.notAfter.toInstant().toString(), now.plus(20, ChronoUnit.DAYS).toString(),
            ),
        )
    }

    private fun refused(why: String) = IdentityCsrReply(0, error = IdentityCsrReplyError(IdentityCsrReplyErrorCode.Refused, why))

    private fun newCode() = (1..6).map { CODE[random.nextInt(CODE.length)] }.joinToString("")

    private fun qrUrl(code: String) = "http://127.0.0.1:$httpPort/claim/$code"

    // ---- content ----

    /** Puts a DeviceState for [deviceId]: the files become blobs, listed in a manifest signed with the CA key; [screenPin] guards the settings menu. */
    fun publishState(deviceId: String, files: List<File>, screenPin: DeviceStateScreenPin? = null): DeviceState {
        val blobs = files.map { f ->
            val bytes = f.readBytes()
            val hash = sha256(bytes)
            File(workDir, "blobs").apply { mkdirs() }.resolve(hash).writeBytes(bytes)
            ManifestBlob(hash, bytes.size.toLong(), URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        }
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val manifest = Manifest(
            v = 0, tenantId = TENANT, deviceId = deviceId, hash = "", issuedAt = now.toString(),
            window = ManifestWindow(now.toString(), now.plus(30, ChronoUnit.DAYS).toString()),
            campaigns = emptyList(), blobs = blobs, signature = tornenix.protocol.Signature("ES256", KEY_ID, ""),
        )
        // The hash covers the manifest without its hash and signature; the signature covers the same bytes.
        val body = JsonObject(json.encodeToJsonElement(Manifest.serializer(), manifest).jsonObject - "hash" - "signature")
        val bytes = body.toString().toByteArray()
        val hash = sha256(bytes)
        val signed = manifest.copy(hash = hash, signature = tornenix.protocol.Signature("ES256", KEY_ID, b64url(es256(bytes))))
        File(workDir, "manifests").apply { mkdirs() }.resolve(hash).writeText(json.encodeToString(Manifest.serializer(), signed))
        val deviceState = DeviceState(0, DeviceStateManifest(hash, "http://127.0.0.1:$httpPort/manifests/$hash"), blobUrl, now.toString(), screenPin = screenPin)
        state.put(deviceId, json.encodeToString(DeviceState.serializer(), deviceState))
        log("state for $deviceId: manifest $hash, ${blobs.size} blob(s)")
        return deviceState
    }

    /** Puts an emergency message for a device (`dev_…`) or a node (`node_…`); returns its key. */
    fun emergency(target: String, presentation: EmergencyMessagePresentation, headline: String, minutes: Long = 60): String {
        val id = "em_" + base32(26)
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val node = target.startsWith("node_")
        val message = EmergencyMessage(
            v = 0, id = id, tenantId = TENANT, source = EmergencyMessageSource.Manual, msgType = EmergencyMessageMsgType.Alert,
            status = EmergencyMessageStatus.Actual, severity = EmergencyMessageSeverity.Severe, presentation = presentation,
            headline = headline, effective = now.toString(), expires = now.plus(minutes, ChronoUnit.MINUTES).toString(),
            targets = if (node) EmergencyMessageTargets(nodes = listOf(target)) else EmergencyMessageTargets(devices = listOf(target)),
            signature = tornenix.protocol.Signature("ES256", KEY_ID, ""),
        )
        val body = JsonObject(json.encodeToJsonElement(EmergencyMessage.serializer(), message).jsonObject - "signature")
        val signed = message.copy(signature = tornenix.protocol.Signature("ES256", KEY_ID, b64url(es256(body.toString().toByteArray()))))
        val key = (if (node) "node." else "dev.") + "$target.$id"
        emergency.put(key, json.encodeToString(EmergencyMessage.serializer(), signed))
        log("emergency $key")
        return key
    }

    fun clearEmergency(key: String) = emergency.delete(key)

    // ---- RPC ----

    /** Calls [method] on a device; for a job, waits (up to [jobWait]) for its last event. */
    fun call(deviceId: String, method: String, params: JsonObject = JsonObject(emptyMap()), jobWait: Duration = Duration.ofSeconds(120)): Call {
        val envelope = EnvelopeRequest(
            v = 0, id = "req_" + base32(26), tenantId = TENANT, method = method, params = params,
            from = EnvelopeRequestFrom("operator"), sentAt = Instant.now().toString(),
        )
        return request(deviceId, method, json.encodeToString(EnvelopeRequest.serializer(), envelope), jobWait)
    }

    /** Sends [body] as it is to `rpc.dev.<id>.<method>`; the answer, and a job's events. */
    fun request(deviceId: String, method: String, body: String, jobWait: Duration = Duration.ofSeconds(120)): Call {
        val sub = nc.subscribe("evt.dev.$deviceId.job.>")
        try {
            nc.flush(Duration.ofSeconds(5))
            val answer = nc.request("rpc.dev.$deviceId.$method", body.toByteArray(), Duration.ofSeconds(10))
                ?: throw IllegalStateException("$deviceId did not answer $method")
            val reply = read.parseToJsonElement(String(answer.data)).jsonObject
            val jobId = (reply["jobId"] as? JsonPrimitive)?.content ?: return Call(reply, emptyList())
            val events = mutableListOf<JsonObject>()
            val until = System.currentTimeMillis() + jobWait.toMillis()
            while (System.currentTimeMillis() < until) {
                val m = sub.nextMessage(Duration.ofMillis(until - System.currentTimeMillis())) ?: break
                val event = read.parseToJsonElement(String(m.data)).jsonObject
                if ((event["jobId"] as? JsonPrimitive)?.content != jobId) continue
                events += event
                if ((event["state"] as? JsonPrimitive)?.content in setOf("succeeded", "failed", "interrupted")) break
            }
            return Call(reply, events)
        } finally {
            sub.unsubscribe()
        }
    }

    /** A fresh upload target for device.screenshot / device.record params (HTTPS, 10 minutes). */
    fun upload(name: String): JsonObject = buildJsonObject {
        put("url", "https://127.0.0.1:$httpsPort/uploads/$name")
        put("expiresAt", Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString())
    }

    // ---- deployment files ----

    /** A signed deployment file (compact ES256 JWS, x5c = signer and intermediate under the CA) carrying a fresh enrollment token. */
    fun deploymentFile(nodeName: String, days: Long = 7): String {
        val token = "wlenr_" + b64url(ByteArray(32).also { random.nextBytes(it) })
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val expires = now.plus(days, ChronoUnit.DAYS)
        val file = DeploymentFile(v = 0, pairingUrl = pairingUrl, enrollmentToken = token, nodeName = nodeName, issuedAt = now.toString(), expiresAt = expires.toString())
        val header = buildJsonObject {
            put("alg", "ES256")
            put("x5c", buildJsonArray {
                add(JsonPrimitive(Base64.getEncoder().encodeToString(signer.first.encoded)))
                add(JsonPrimitive(Base64.getEncoder().encodeToString(signer.second.encoded)))
            })
        }
        val input = b64url(header.toString().toByteArray()) + "." + b64url(json.encodeToString(DeploymentFile.serializer(), file).toByteArray())
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(signer.third); update(input.toByteArray()); sign()
        }
        tokens[token] = nodeName to expires
        return input + "." + b64url(signature)
    }

    // ---- helpers ----

    private fun es256(bytes: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSAinP1363Format").run { initSign(Ca.key); update(bytes); sign() }

    private fun publicKey() = Base64.getEncoder().encodeToString(Ca.cert.publicKey.encoded)

    private fun base32(n: Int) = (1..n).map { BASE32[random.nextInt(32)] }.joinToString("")

    override fun close() {
        if (::web.isInitialized) web.close()
        if (::nc.isInitialized) runCatching { nc.close() }
        if (::nats.isInitialized) nats.close()
    }

    companion object {
        const val TENANT = "ten_standin"
        /** The one node of this stand-in. */
        const val NODE = "node_00000000000000000000000001"
        /** The key that signs manifests and emergency messages (the CA's); its public key is the claim's trusted key. */
        const val KEY_ID = "standin-ca"
        private const val BASE32 = "0123456789abcdefghjkmnpqrstvwxyz"
        private const val CODE = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val PAIRING_ID = Regex("^pai_[0-9a-hjkmnp-tv-z]{26}$")

        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
