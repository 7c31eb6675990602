package ai.tornenix.shell

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPagePairing
import tornenix.protocol.ShellPagePairingScreen

// This file is an excerpt of the Shell class. It covers deployment-file handling,
// starting and restarting pairing, building the pairing input, and showing the
// pairing screen. Members used here but declared elsewhere in the class:
//   private fun applyProxy()
//   private suspend fun pairThenRun(first: PairingSession?, enrollment1: Enrollment)
class Shell(
    private val config: ShellConfig,
    internal val platform: Platform,
    private val scope: CoroutineScope,
    private val dataDir: File,
    private val trust: String,
) {
    /** The device, once one has joined. */
    private var device: DeviceInfo? = null

    /** The pairing coroutine, if one is running. */
    private var pairing: Job? = null

    /** The pairing screen's last input. */
    private var pairingScreen: JsonObject? = null
    /**
     * A deployment file arrived while a pairing pass was running: cancel that
     * pass and start a fresh one with the file's enrollment.  No-op once a
     * device has joined or when no pairing is running.
     */
    fun deploymentChanged() {
        scope.launch {
            if (device != null) {
                return@launch
            }
            val running = pairing
            if (running == null || !running.isActive) {
                return@launch
            }
            // This already remembers the network, applies the proxy and may join Wi-Fi, all before
            // the running pass is cancelled.
            val enrollment = deploymentEnrollment()
            if (enrollment is Enrollment.None) {
                return@launch
            }
            platform.log("a deployment file arrived while pairing; pairing again with it")
            // Wait for the old pass to stop before starting another, so two pairing passes never
            // run at once.
            pairing?.cancelAndJoin()
            // The cancelled pass may have joined a device before it stopped; start a new pass only
            // if it did not.
            if (device == null) {
                startPairing(null, enrollment)
            }
        }
    }

    /** Start the pairing flow in the scope, keeping its job. */
    private fun startPairing(first: PairingSession?, enrollment: Enrollment) {
        // The job is kept so that deploymentChanged can cancel and replace this pass.
        pairing =
            scope.launch {
                pairThenRun(first, enrollment)
            }
    }

    /**
     * Read the deployment file's enrollment; for an enrollment, remember its
     * network, apply the proxy and try to join its Wi-Fi.
     */
    private fun deploymentEnrollment(): Enrollment =
        Deployments
            .enrollmentFrom(platform.deploymentFile(), trust, dataDir, log = platform::log)
            .also { attach ->
                if (attach !is Enrollment.Enroll) return@also
                Deployments.rememberNetwork(dataDir, attach.payload)
                applyProxy()
                val wifi = attach.payload.network?.wifi ?: return@also
                // A throwing applyWifi counts as not joined, so a Wi-Fi failure never stops
                // enrollment.
                val joined = runCatching { platform.applyWifi(wifi) }.getOrDefault(false)
                platform.log(
                    if (joined) {
                        "joined the deployment file's Wi-Fi network ${wifi.ssid}"
                    } else {
                        "the deployment file's Wi-Fi is left to the operating system"
                    },
                )
            }

    /**
     * The model name for the pairing view: the caller's override, or the
     * facts gathered from the platform.
     */
    private fun model(): String? = config.pairing?.model ?: platform.facts.model

    /**
     * Build the pairing view's rendering input: the view, the network, the
     * device and the locale.
     */
    internal fun pairingInput(
        view: JsonObject,
        network: String?,
    ): JsonObject {
        return buildJsonObject {
            put("view", view)
            // A null network is still written, as JSON null.
            put("network", network)
            putJsonObject("device") {
                // The model key is left out when neither the override nor the facts give one.
                model()?.let { put("model", it) }
                val (width, height) = platform.facts.resolution()
                putJsonObject("resolution") {
                    put("width", width)
                    put("height", height)
                }
            }
            put("locale", config.pairing?.locale ?: platform.clock.locale())
        }
    }

    /** Render the pairing view on the page. */
    internal fun showPairing(input: JsonObject?) {
        // Kept before posting; a null input clears both the stored screen and the page's pairing
        // view.
        pairingScreen = input
        platform.page.post(
            ShellPagePairing(input?.let { ProtocolJson.json.decodeFromJsonElement(ShellPagePairingScreen.serializer(), it) }),
        )
    }
}
