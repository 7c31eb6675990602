package ai.tornenix.shell

import tornenix.protocol.DeviceStateScreenPin
import tornenix.protocol.ShellSettingsUnlock

/** Checks the unlock digits against the screen PIN verifier. */
class ShellSettingsRightCheck(private val unlock: ShellSettingsUnlock, private val verifier: DeviceStateScreenPin) {
    suspend fun run(): Boolean = ScreenPins.matches(unlock.digits, verifier)
}
