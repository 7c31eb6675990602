package ai.tornenix.shell

import java.io.File
import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tornenix.protocol.DeploymentFileNetworkProxy
import tornenix.protocol.DeviceSettingsEventKind
import tornenix.protocol.DeviceSettingsEventSetting
import tornenix.protocol.ShellSettings
import tornenix.protocol.ShellSettingsAction
import tornenix.protocol.ShellSettingsClose
import tornenix.protocol.ShellSettingsNotice
import tornenix.protocol.ShellSettingsReady
import tornenix.protocol.ShellSettingsRefused
import tornenix.protocol.ShellSettingsResult
import tornenix.protocol.ShellSettingsSet
import tornenix.protocol.ShellSettingsShow
import tornenix.protocol.ShellSettingsUnlock
import tornenix.protocol.ShellSettingsUnlocked
import tornenix.protocol.ShellSettingsView
import tornenix.protocol.ShellSettingsViewAccess
import tornenix.protocol.ShellSettingsWifiJoin
import tornenix.protocol.ShellSettingsWifiScan

/**
 * Holds the settings overlay's access level and opening count; opening, closing and settings
 * messages all check both.
 */
class Shell(
    private val config: ShellConfig,
    internal val platform: Platform,
    private val scope: CoroutineScope,
    private val dataDir: File,
    private val pins: ScreenPinStore,
) {

    private var device: DeviceInfo? = null

    /**
     * Only a device whose config pairs counts as unpaired, and only until device info is known.
     */
    private fun unpaired() = config.pairs && device == null

    /**
     * Access level of the open settings overlay; null while it is closed.
     */
    private var settingsAccess: ShellSettingsViewAccess? = null

    /**
     * Bumps every time the settings activity opens. PIN guesses remember which opening
     * they came from so a late answer does not act on a later opening.
     */
    private var settingsOpenings = 0L

    private fun settingsMay() = settingsAccess == ShellSettingsViewAccess.Open || settingsAccess == ShellSettingsViewAccess.Unlocked

    /**
     * Settings trigger: toggles the settings overlay.
     */
    fun settingsTrigger() {
        scope.launch {
            if (settingsAccess != null) closeSettings() else openSettings()
        }
    }

    /**
     * Settings trigger: opens the overlay on an unpaired device while it is closed.
     */
    fun settingsHeld() {
        scope.launch {
            if (settingsAccess == null && unpaired()) openSettings()
        }
    }

    /**
     * The access level is fixed when the overlay opens: unpaired opens freely, a set PIN asks for
     * it, otherwise the overlay stays locked.
     */
    private suspend fun openSettings() {
        val s = platform.settings ?: return
        val access = when {
            unpaired() -> ShellSettingsViewAccess.Open
            pins.set -> ShellSettingsViewAccess.Pin
            else -> ShellSettingsViewAccess.Locked
        }
        // Set before s.open() so a ShellSettingsReady following the opening finds an access level
        // instead of being ignored.
        settingsAccess = access
        settingsOpenings++
        s.open()
        // A locked overlay reports no Opened event and leaves the player alone, matching
        // closeSettings, which releases nothing for Locked.
        if (access == ShellSettingsViewAccess.Locked) return
        report(DeviceSettingsEventKind.Opened)
        holdPlayer()
    }

    private fun closeSettings() {
        settingsAccess?.let {
            // Cleared first, so a repeated close finds null and does nothing.
            settingsAccess = null
            platform.settings?.let { s ->
                s.close()
                // Every close withdraws system settings, so the next opening has them only once
                // Ready or an unlock grants them again.
                s.allowSystemSettings(false)
            }
            if (it != ShellSettingsViewAccess.Locked) {
                // An Open overlay reports Opened but never Closed; it still releases the player.
                if (it != ShellSettingsViewAccess.Open) report(DeviceSettingsEventKind.Closed)
                // Closing settings gives the player back.
                scope.launch { releasePlayer() }
            }
        }
    }

    internal suspend fun onSettings(m: ShellSettings) {
        val settings = platform.settings ?: return
        val access = settingsAccess ?: return
        val may = access == ShellSettingsViewAccess.Open || access == ShellSettingsViewAccess.Unlocked
        when (m) {
            ShellSettingsReady -> {
                if (may) settings.allowSystemSettings(true)
                settings.post(
                    when (access) {
                        ShellSettingsViewAccess.Locked -> ShellSettingsNotice("locked")
                        ShellSettingsViewAccess.Pin -> {
                            // A locked-out store shows no attempts; otherwise only the last few are shown.
                            val attemptsLeft =
                                if (pins.lockedUntil != null) 0L else pins.attemptsLeft.takeIf { it < 5 }?.toLong()
                            ShellSettingsShow(
                                ShellSettingsView(
                                    ShellSettingsViewAccess.Pin,
                                    attemptsLeft,
                                    pins.lockedUntil?.let { Instant.ofEpochMilli(it).toString() },
                                )
                            )
                        }
                        else -> ShellSettingsShow(settingsViewNow())
                    }
                )
                postSettingsSensors()
            }
            is ShellSettingsUnlock -> {
                if (access != ShellSettingsViewAccess.Pin) return
                // Captured before the check suspends, so a close and reopen during the check is
                // caught below.
                val openings = settingsOpenings
                val pin = pins.toCheck()
                val started = System.nanoTime()
                // No stored PIN always counts as wrong; the match runs off the caller's
                // dispatcher.
                val right = if (pin == null) false else withContext(Dispatchers.Default) { pin.matches(m.pin) }
                platform.log("settings: the screen PIN checked in ${(System.nanoTime() - started) / 1_000_000L} ms")
                // Every guess is recorded even if its opening has since closed, so attempts count
                // toward lockout regardless.
                val answer = pins.record(pin, right)
                // Only the opening that asked may act on the answer.
                val current = settingsOpenings == openings && settingsAccess == ShellSettingsViewAccess.Pin
                when (answer) {
                    PinAnswer.Right -> {
                        if (!current) return
                        settingsAccess = ShellSettingsViewAccess.Unlocked
                        settings.allowSystemSettings(true)
                        report(DeviceSettingsEventKind.Unlocked)
                        settings.post(ShellSettingsUnlocked(settingsViewNow()))
                        postSettingsSensors()
                    }
                    is PinAnswer.Wrong -> {
                        val lockedUntil = answer.lockedUntil?.let { Instant.ofEpochMilli(it).toString() }
                        if (lockedUntil != null) {
                            report(DeviceSettingsEventKind.LockedOut, null, null, null, lockedUntil)
                        } else {
                            report(DeviceSettingsEventKind.Refused, null, null, answer.attemptsLeft)
                        }
                        if (current) settings.post(ShellSettingsRefused(answer.attemptsLeft, lockedUntil))
                    }
                }
            }
            is ShellSettingsSet -> {
                if (!may || m.setting != "proxy") return
                val proxy = m.proxy
                // The proxy is stored before it is applied, and a null proxy is stored as none.
                Deployments.rememberProxy(
                    dataDir,
                    proxy?.let {
                        // An empty bypass list is kept as null.
                        DeploymentFileNetworkProxy(proxyUrl(it.host, it.port), it.bypass?.takeIf { b -> b.isNotEmpty() })
                    },
                )
                if (proxy == null) {
                    Http.proxy = null
                    // A failure to clear the system proxy is ignored; the Http proxy is already
                    // cleared.
                    runCatching { platform.clearGlobalProxy() }
                } else {
                    applyProxy()
                }
                report(DeviceSettingsEventKind.Changed, DeviceSettingsEventSetting.Proxy)
                settings.post(ShellSettingsShow(settingsViewNow()))
                settings.post(ShellSettingsResult("proxy", null, true))
            }
            is ShellSettingsAction -> {
                if (may) runSettingsAction(settings, m.action)
            }
            ShellSettingsWifiScan -> {
                if (may && settings.canJoinWifi) postNetworks(settings)
            }
            is ShellSettingsWifiJoin -> {
                if (may && settings.canJoinWifi) joinWifi(settings, m)
            }
            ShellSettingsClose -> closeSettings()
            else -> {}
        }
    }
}
