package ai.tornenix.shell

import kotlinx.coroutines.CoroutineScope
import tornenix.protocol.ShellSettingsWifiJoin

/**
 * Asks the device to join the network [join] describes. Returns the device's answer, or a
 * fixed message when the call throws.
 */
internal class JoinWifiAttempt(
    private val view: SettingsView,
    private val join: ShellSettingsWifiJoin,
) : suspend (CoroutineScope) -> String? {
    /**
     * A thrown call and a device reply both arrive as text; null comes only from the device.
     */
    override suspend operator fun invoke(scope: CoroutineScope): String? = runCatching {
        // Null hidden is sent as not hidden.
        view.joinWifi(join.ssid, join.security, join.password, join.hidden ?: false)
    }.fold(
        onSuccess = { it },
        onFailure = { "The box could not join the network." },
    )
}
