package ai.tornenix.shell

import kotlinx.coroutines.CoroutineScope

/** What network the box is on right now, or null if it can't be read. */
internal class WifiNowLookup(private val view: SettingsView) : suspend (CoroutineScope) -> String? {
    /**
     * Any exception from wifiNow is swallowed and yields null instead of propagating.
     */
    override suspend operator fun invoke(scope: CoroutineScope): String? =
        runCatching { view.wifiNow() }.getOrNull()
}
