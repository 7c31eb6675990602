package ai.tornenix.shell

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import tornenix.protocol.ShellSettingsViewAccess

class Shell(
    private val config: ShellConfig,
    val platform: Platform,
    private val scope: CoroutineScope,
    private val dataDir: File,
    private val store: IdentityStore?,
) {
    private var device: DeviceInfo? = null
    private var identity: Identity? = null
    private var pairing: Job? = null
    private var pairingScreen: JsonObject? = null
    private var settingsAccess: ShellSettingsViewAccess? = null

    /**
     * Pair, then run. Failed attempts are retried with backoff; once the
     * device is claimed, the claim and identity are saved and the shell runs.
     *
     * An enrollment token the relay declines falls back to the code.
     */
    private suspend fun pairThenRun(first: PairingSession?, enrollment: Enrollment?) {
        val enroll = enrollment as? Enrollment.Enroll
        var enrollmentToken = enroll?.payload?.enrollmentToken
        var removal = if (enrollment is Enrollment.Notice) enrollment.notice else null
        val options = pairingOptions()
        val show: (JsonObject, String) -> Unit = { view, network ->
            _setup.value = SetupState.Pairing(enrollment = removal)
            showPairing(pairingInput(view, network))
        }
        var session = first
        val backoff = Backoff(5_000L, 600_000L)
        while (true) {
            // Options are rebuilt each attempt: with the deployment's token
            // while it lasts, otherwise for a code.
            val current = if (enrollmentToken != null && enroll != null) {
                pairingOptions(enroll.payload.pairingUrl, enrollmentToken, show)
            } else {
                pairingOptions(show = show)
            }
            try {
                if (session == null) {
                    current.show(PairingViews.starting(), "connecting")
                    session = Pairing.open(current)
                    // The backoff resets only once a session opens, so repeated open failures keep
                    // lengthening the wait.
                    backoff.reset()
                    if (enrollmentToken != null && session.reply.code != null) {
                        // The relay answered with a code, so the token was refused.
                        platform.log("the deployment file's enrollment token was refused; pairing with a code")
                        // Clearing the token makes the next rebuilt options ask for a code, and
                        // removal tells the pairing screen why.
                        enrollmentToken = null
                        removal = "refused"
                    }
                }
                val (claimed, identity) = Pairing.awaitClaim(session, current)
                // The deployment is marked used only when the claim came through its token, not
                // after a fallback to a code.
                if (enrollmentToken != null && enroll != null) {
                    Deployments.markUsed(dataDir, enroll.text)
                }
                enrollmentToken = null
                withContext(Dispatchers.IO) {
                    session?.close()
                }
                // The claim is saved first, then the identity.
                store!!.saveClaim(claimed)
                store.save(identity)
                this.identity = identity
                device = DeviceInfo(
                    claimed.tenantId, claimed.deviceId,
                    claimed.trustedKeys.associate { it.keyId to it.publicKey },
                )
                // Open settings are closed before the joined confirmation replaces the pairing
                // screen.
                if (settingsAccess == ShellSettingsViewAccess.Open) closeSettings()
                showPairing(pairingInput(PairingViews.joined(claimed), "online"))
                // Hold the confirmation, then clear it if it is still showing.
                scope.launch {
                    // With joinedS unset, the confirmation holds for 10 s (10 × 1_000 ms).
                    delay((config.pairing?.joinedS ?: 10) * 1_000L)
                    if (pairingScreen?.get("view")?.jsonObject?.get("state") ==
                        kotlinx.serialization.json.JsonPrimitive("joined")
                    ) showPairing(null)
                }
                run()
                return
            } catch (e: Exception) {
                // A failed session is closed and its key dropped, even when cancelled.
                session?.let {
                    withContext(NonCancellable + Dispatchers.IO) { it.close() }
                    platform.keys.delete(it.key.name)
                }
                // A null session makes the next attempt open a fresh one.
                session = null
                // Cancellation is rethrown only after the cleanup above, so it ends the loop
                // instead of being retried as a failure.
                if (e is CancellationException) throw e
                // The pairing closed: a fresh one opens right away.
                if (e is PairingEnded) continue
                platform.log("pairing: ${e.message}")
                // An unreachable relay is shown, and waits longer when it is the online one.
                val unreachable = e is PairingUnavailable
                if (unreachable) current.show(
                    PairingViews.unreachable(), (e as PairingUnavailable).network,
                )
                // An unreachable online relay passes 600_000 ms here; every other failure passes
                // 60_000 ms.
                delay(backoff.next(if (unreachable && (e as PairingUnavailable).network == "online") 600_000L else 60_000L))
            }
        }
    }
}
