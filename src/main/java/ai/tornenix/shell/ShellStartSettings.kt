/*
 * Suspending entry point that hands ShellSettings straight to onSettings, so callers need a
 * coroutine.
 */
package ai.tornenix.shell

import tornenix.protocol.ShellSettings

internal suspend fun Shell.settingsMessage(settings: ShellSettings) {
    onSettings(settings)
}
