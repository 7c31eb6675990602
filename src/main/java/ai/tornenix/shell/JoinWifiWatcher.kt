package ai.tornenix.shell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tornenix.protocol.ShellSettingsWifiJoin

/**
 * Polls the box's current network every five seconds until it is the one [join] names,
 * then returns true.
 */
internal class JoinWifiWatcher(
    private val join: ShellSettingsWifiJoin,
    private val view: SettingsView,
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Never returns false; if the network never matches, only cancellation ends the loop.
        while (true) {
            // Read on the IO dispatcher; a failed read yields null and polling continues.
            val now = withContext(Dispatchers.IO) { WifiNowLookup(view).invoke(this) }
            if (now == join.ssid) {
                return true
            }
            delay(Shell.WIFI_POLL_MS)
        }
    }
}
