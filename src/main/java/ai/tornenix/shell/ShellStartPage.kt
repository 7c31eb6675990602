/*
 * Suspending entry point that hands a ShellPage straight to onPage, so callers need a coroutine.
 */
package ai.tornenix.shell

import tornenix.protocol.ShellPage

internal suspend fun Shell.pageMessage(page: ShellPage) {
    onPage(page)
}
