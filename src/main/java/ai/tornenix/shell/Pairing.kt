/*
 * Enrolls a device by creating a probe key, posting a pairing request that carries a CSR, and then
 * joining NATS with the provisional certificate chain from the reply. The result of open is handed
 * to awaitClaim, so open has to run first. awaitClaim subscribes to the claimed subject and then
 * polls the code subject as a fallback, keeping the shown view current. Once a claim arrives, it
 * repeats the CSR exchange until an identity comes back. A transport string, updated by connection
 * events, is shared with the session through a closure.
 */
package ai.tornenix.shell

import java.time.Duration
import java.time.Instant
import kotlin.math.max

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

import tornenix.protocol.PairingClaimed
import tornenix.protocol.PairingCodeReply
import tornenix.protocol.PairingCodeReplyErrorCode
import tornenix.protocol.PairingReply
import tornenix.protocol.PairingRequest
import tornenix.protocol.PairingRequestAttestation
import tornenix.protocol.PairingRequestKeyStorage
import tornenix.protocol.PairingRequestResolution
import tornenix.protocol.ProtocolJson

/**
 * The enrollment window: POST the pairing request, stand the provisional
 * connection, show the code, and wait for the claim.
 */
object Pairing {
    /**
     * Open a pairing window. On any failure the probe key is deleted again
     * and a [PairingUnavailable] tells why.
     */
    suspend fun open(o: PairingOptions): PairingSession {
        // The key name is made unique by the current millisecond, and every failure path below
        // deletes it by this name.
        val key = o.keys.create("pairing-${System.currentTimeMillis()}")
        // The pairing id is derived from the public key and later names every NATS subject for
        // this window.
        val pairingId = Csr.pairingIdOf(key.publicKey)
        val csr = Csr.pem(key, pairingId)

        // Only the first character of the storage name is uppercased to match the enum constant,
        // so the rest must already match its spelling.
        val request = PairingRequest(
            0L,
            csr,
            o.deviceType,
            o.model,
            o.resolution?.let { PairingRequestResolution(it.first.toLong(), it.second.toLong()) },
            o.locale,
            o.shellVersion,
            PairingRequestKeyStorage.valueOf(key.storage.replaceFirstChar { c -> c.uppercase() }),
            key.attestation?.let { a -> PairingRequestAttestation(a.format, a.evidence) },
            o.enrollmentToken,
        )

        // An encoding, transport or decoding exception is reported as unreachable while offline.
        val reply = try {
            val body = ProtocolJson.json.encodeToString(PairingRequest.serializer(), request)
            // The status part of the result is discarded, and only the body is decoded.
            val (_, raw) = Http.postJson(o.url, body)
            ProtocolJson.deviceRead.decodeFromString(PairingReply.serializer(), raw)
        } catch (e: Exception) {
            o.keys.delete(key.name)
            throw PairingUnavailable("the pairing endpoint did not answer: ${e.message}", "unreachable", "offline")
        }

        // A refusal passes the server's error code name on as the reason, with the transport
        // counted as online.
        reply.error?.let {
            o.keys.delete(key.name)
            throw PairingUnavailable("pairing refused: ${it.code}: ${it.message}", it.code.name, "online")
        }
        val opened = reply.pairing ?: run {
            o.keys.delete(key.name)
            throw PairingUnavailable("the pairing reply is empty", "invalid", "online")
        }

        // Connection events on the client's threads rewrite this variable, and the session reads
        // it back through the closure passed below.
        var transport = "online"
        val nc = try {
            withContext(Dispatchers.IO) {
                // The probe private key is paired with the certificate chain from the pairing
                // reply.
                val credentials = Credentials(key.privateKey, Pem.certificates(opened.chainPem))
                val options = NatsConnect.options(o.servers, o.trustPem, o.sentinel, pairingId, credentials) { event ->
                    transport = when (event) {
                        ConnectionEvent.Disconnected -> "connecting"
                        ConnectionEvent.Connected, ConnectionEvent.Reconnected -> "online"
                        else -> transport
                    }
                }
                NatsConnect.connect(options)
            }
        } catch (e: Exception) {
            o.keys.delete(key.name)
            throw PairingUnavailable("NATS did not take the provisional certificate: ${e.message}", "refused", "connecting")
        }

        return PairingSession(pairingId, key, opened, nc) { transport }
    }

    /**
     * Wait for the claim on the open window: subscribe before polling for
     * the code, show the code when the window holds one, then run the CSR
     * exchange until the identity lands.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun awaitClaim(s: PairingSession, o: PairingOptions): Pair<PairingClaimed, Identity> {
        // Holds the view shown last, which is shown again whenever a poll fails.
        var display = PairingViews.starting()

        // Completes with the first claimed message that decodes, and undecodable messages are
        // dropped.
        val inbox = CompletableDeferred<PairingClaimed>()
        val dispatcher = s.nc.createDispatcher { m ->
            runCatching {
                ProtocolJson.deviceRead.decodeFromString(PairingClaimed.serializer(), String(m.data, Charsets.UTF_8))
            }.onSuccess { inbox.complete(it) }
        }
        // The subscription is made and flushed before any poll, so a claim published right after a
        // poll still reaches the inbox; a failed flush is ignored.
        dispatcher.subscribe("pairing.${s.pairingId}.claimed")
        withContext(Dispatchers.IO) { runCatching { s.nc.flush(Duration.ofSeconds(5)) } }

        try {
            val notAfter = Instant.parse(s.reply.notAfter).toEpochMilli()
            var codeExpiry = 0L
            // A reply with a code is expected to also carry qrUrl and codeExpiresAt, and the
            // non-null assertions throw otherwise.
            if (s.reply.code != null) {
                display = PairingViews.code(s.reply.code!!, s.reply.qrUrl!!, s.reply.codeExpiresAt)
                o.show(display, s.network())
                codeExpiry = Instant.parse(s.reply.codeExpiresAt!!).toEpochMilli()
            }
            // Without a code yet, the first poll goes out at once.
            var polled = s.reply.code != null

            var claim: PairingClaimed? = null
            while (claim == null) {
                // The window deadline is checked at the start of every round.
                if (System.currentTimeMillis() >= notAfter) throw PairingEnded("the pairing ended unclaimed")
                // With a code, the loop wakes 30 s before it expires but waits at least 1 s: 90 s
                // left gives 60 000 ms, and 20 s left gives 1 000 ms.
                val wait = if (codeExpiry > 0) {
                    max(1000L, codeExpiry - System.currentTimeMillis() - 30_000L)
                } else if (polled) {
                    10_000L
                } else {
                    0L
                }
                polled = true

                // Between waits for the claim event, the code subject is
                // polled as the fallback for a missed event.
                claim = withTimeoutOrNull(wait) { inbox.await() }
                    ?: if (inbox.isCompleted) inbox.getCompleted() else null
                // A timeout that races completion is covered by reading the inbox again.
                if (claim != null) continue

                // Sends an empty request with a 10 s timeout, and any failure is turned into null.
                val msg = try {
                    s.nc.requestWithTimeout("pairing.${s.pairingId}.code", ByteArray(0), Duration.ofSeconds(10)).await()
                } catch (_: Exception) {
                    null
                }
                if (msg == null) {
                    o.show(display, s.network())
                    continue
                }
                val reply = try {
                    ProtocolJson.deviceRead.decodeFromString(PairingCodeReply.serializer(), String(msg.data, Charsets.UTF_8))
                } catch (_: Exception) {
                    null
                }
                if (reply == null) {
                    o.show(display, s.network())
                    continue
                }

                // The poll reply may carry the claim itself, which ends the loop just like the
                // event would.
                val claimedInline = reply.claimed
                if (claimedInline != null) {
                    claim = claimedInline
                    continue
                }
                val code = reply.code
                val waiting = reply.waiting
                // A waiting reply takes precedence over a code and clears the expiry, so the next
                // wait is 10 s.
                if (waiting != null) {
                    codeExpiry = 0
                    display = PairingViews.waiting()
                    o.show(display, s.network())
                } else if (code != null) {
                    codeExpiry = Instant.parse(code.expiresAt).toEpochMilli()
                    display = PairingViews.code(code.code, code.qrUrl, code.expiresAt)
                    o.show(display, s.network())
                } else {
                    val reason = reply.error
                    // Only an Expired error ends the window, while other errors or an empty reply
                    // simply lead to another round.
                    if (reason != null && reason.code == PairingCodeReplyErrorCode.Expired) {
                        throw PairingEnded(reason.message)
                    }
                }
            }

            // Drive the CSR exchange to completion; a failed round is
            // retried after a backoff.
            val backoff = Backoff(2000L, 60_000L)
            // Only a successful exchange returns, and each failed round waits the next backoff
            // interval, which starts at 2 s with a 60 s cap.
            while (true) {
                try {
                    val identity = requestIdentity(s.nc, "pairing.${s.pairingId}.csr", claim.deviceId, s.key)
                    return claim to identity
                } catch (_: Exception) {
                    delay(backoff.next())
                }
            }
        } finally {
            // Runs on every exit, including a claim, a thrown PairingEnded or cancellation, and
            // errors from closing are ignored.
            runCatching { s.nc.closeDispatcher(dispatcher) }
        }
    }
}
