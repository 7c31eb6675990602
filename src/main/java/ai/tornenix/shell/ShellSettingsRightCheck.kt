package ai.tornenix.shell

import tornenix.protocol.DeviceStateScreenPin
import tornenix.protocol.ShellSettings
import tornenix.protocol.ShellSettingsUnlock

/** Checks the unlock digits against the screen PIN verifier. */
class ShellSettingsRightCheck(private val settings: ShellSettings, private val verifier: DeviceStateScreenPin) {
    /**
     * The cast throws ClassCastException when the settings are not an unlock request.
     */
    suspend fun run(): Boolean = ScreenPins.matches(
        (settings as ShellSettingsUnlock).digits, verifier,
    )
}
