package ai.tornenix.shell

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tornenix.protocol.DeviceSettingsEventAction
import tornenix.protocol.DeviceSettingsEventKind
import tornenix.protocol.ShellSettingsActionAction
import tornenix.protocol.ShellSettingsNetworks
import tornenix.protocol.ShellSettingsResult
import tornenix.protocol.ShellSettingsResultAction
import tornenix.protocol.ShellSettingsSecurity
import tornenix.protocol.ShellSettingsViewAccess
import tornenix.protocol.ShellSettingsWifiJoin

class Shell(private val config: ShellConfig, internal val platform: Platform) {

    private var device: DeviceInfo? = null
    private var settingsAccess: ShellSettingsViewAccess? = null

    /** Run an action asked for on the settings view, and answer it there. */
    private suspend fun runSettingsAction(
        view: SettingsView,
        action: ShellSettingsActionAction,
    ) {
        /** Answer the action that was asked, the way it was asked back. */
        fun answer(done: Boolean, failure: String? = null) {
            view.post(ShellSettingsResult(
                action = ShellSettingsResultAction.valueOf(action.name),
                ok = done,
                error = failure,
            ))
        }
        // Both enums must share constant names, since valueOf throws IllegalArgumentException on a
        // name it lacks. This runs before the try, so such a throw is never answered.
        val eventAction = DeviceSettingsEventAction.valueOf(action.name)
        try {
            when (action) {
                ShellSettingsActionAction.Sync -> {
                    if (device == null) {
                        answer(false, "This screen is not paired yet.")
                        return
                    }
                    report(DeviceSettingsEventKind.Action, action = eventAction)
                    syncNow()
                }
                ShellSettingsActionAction.Restart -> {
                    report(DeviceSettingsEventKind.Action, action = eventAction)
                    // Answer while the settings view still exists, because closeSettings and
                    // reloadPage come next.
                    answer(true)
                    closeSettings()
                    reloadPage()
                    return
                }
                ShellSettingsActionAction.Reboot -> {
                    if (!platform.canReboot) {
                        answer(false, "This player cannot restart the box.")
                        return
                    }
                    // A non-null result is the wait in seconds before another reboot is allowed;
                    // null means this reboot was reserved.
                    platform.reserveReboot()?.let { wait ->
                        answer(false, "The box restarted a moment ago. It may restart again in $wait s.")
                        return
                    }
                    report(DeviceSettingsEventKind.Action, action = eventAction)
                    answer(true)
                    // Send pending settings events, including the one just reported, before
                    // platform.reboot.
                    sendSettingsEvents()
                    platform.reboot()
                    return
                }
                ShellSettingsActionAction.Wifi -> {
                    if (!view.openWifi()) {
                        answer(false, "Wi-Fi is set by the operating system here.")
                        return
                    }
                    report(DeviceSettingsEventKind.Action, action = eventAction)
                }
                ShellSettingsActionAction.DeploymentFile -> {
                    // The same answer covers a paired screen and a file picker that did not open.
                    if (!unpaired() || !view.pickDeploymentFile()) {
                        answer(false, "A deployment file is used only before the screen is paired.")
                        return
                    }
                    report(DeviceSettingsEventKind.Action, action = eventAction)
                }
                ShellSettingsActionAction.PairAgain -> {
                    if (!config.pairs || device == null) {
                        answer(false, "This screen is not paired.")
                        return
                    }
                    report(DeviceSettingsEventKind.Action, action = eventAction)
                    pairAgain()
                    return
                }
            }
            // Only Sync, Wifi and DeploymentFile reach here; every other branch answers and
            // returns on its own.
            answer(true)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of posting a failure
            // answer.
            if (e is CancellationException) throw e
            answer(false, e.message)
        }
    }

    /** Ask the box for the visible networks, and send them. */
    private suspend fun postNetworks(view: SettingsView) {
        val (networks, current) = withContext(Dispatchers.IO) { view.scanNetworks() }
        // An empty list is a real scan result; only a null scan sets unavailable. A current name
        // that is empty or over 32 characters is dropped.
        view.post(ShellSettingsNetworks(
            networks = WifiList.of(networks.orEmpty()),
            current = current?.takeIf { it.isNotEmpty() && it.length <= 32 },
            unavailable = "The box did not list the networks in range. Try again in a minute."
                .takeIf { networks == null },
        ))
    }

    /** Join a network and answer whether the screen got on it in time. */
    private suspend fun joinWifi(view: SettingsView, join: ShellSettingsWifiJoin) {
        /** Answer the join that was asked. */
        fun answer(joined: Boolean, failure: String? = null) {
            view.post(ShellSettingsResult(
                action = ShellSettingsResultAction.Wifi,
                ok = joined,
                error = failure,
            ))
        }
        // A passphrase must be present exactly when the network is not open.
        val open = join.security == ShellSettingsSecurity.Open
        if (open && join.password != null) {
            answer(false, "An open network takes no passphrase.")
            return
        }
        if (!open && join.password == null) {
            answer(false, "Enter the network's passphrase.")
            return
        }
        report(DeviceSettingsEventKind.Action, action = DeviceSettingsEventAction.Wifi)
        platform.log("settings: joining the Wi-Fi network ${join.ssid}")
        // Null means the box took the request; otherwise it holds the reason given.
        val rejected = withContext(Dispatchers.IO) { view.joinNetwork(join) }
        if (rejected != null) {
            platform.log("settings: the box did not take ${join.ssid}: $rejected")
            answer(false, rejected)
            return
        }
        val wait = view.wifiJoinWaitMs
        // Null on timeout and false both count as not joined. wait is in ms and is shown in whole
        // seconds, so 45500 shows as 45 s.
        val on = withTimeoutOrNull(wait) { view.waitForNetwork(join) } == true
        platform.log(
            if (on) "settings: on the Wi-Fi network ${join.ssid}"
            else "settings: not on ${join.ssid} after ${wait / 1000} s")
        answer(on,
            "The screen did not join ${join.ssid} within ${wait / 1000} s. The network it was on is still saved."
                .takeUnless { on })
        // Refresh the network list only while settings access is still held.
        view.takeIf { settingsAccess != null }?.let { postNetworks(it) }
    }

    /**
     * Settings are closed and events sent before page storage is cleared and the device is left.
     */
    private suspend fun pairAgain() {
        closeSettings()
        sendSettingsEvents()
        platform.settings?.clearPageStorage()
        leaveDevice()
        startPairing(null, Enrollment.None)
    }
}
