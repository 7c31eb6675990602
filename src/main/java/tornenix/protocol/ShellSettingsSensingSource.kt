/*
 * Serializable sensing-source record whose problem text decodes as null when omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellSettingsSensingSource(
    val kind: String,
    val state: ShellSettingsSensingSourceState,
    val problem: String? = null
)
