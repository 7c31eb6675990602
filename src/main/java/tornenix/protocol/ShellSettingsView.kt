/*
 * Holds a serializable settings view: a required access value plus an optional attempt count, lock
 * time and a set of optional setting sections.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Only access must be present when decoding; each other property defaults to null, so a missing
 * key decodes as null.
 */
@Serializable
data class ShellSettingsView(
    val access: ShellSettingsViewAccess,
    val attemptsLeft: Long? = null,
    val lockedUntil: String? = null,
    val screen: ShellSettingsViewScreen? = null,
    val connection: ShellSettingsViewConnection? = null,
    val content: ShellSettingsViewContent? = null,
    val network: ShellSettingsViewNetwork? = null,
    val display: ShellSettingsViewDisplay? = null,
    val sensing: ShellSettingsViewSensing? = null,
    val versions: ShellSettingsViewVersions? = null,
    val can: ShellSettingsViewCan? = null,
)
