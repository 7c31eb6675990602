/*
 * Holds eight optional boolean flags, each null unless given, for serialization.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null, and under default settings null-defaulted properties are left out on
 * encoding.
 */
@Serializable
data class ShellSettingsViewCan(
    val proxy: Boolean? = null,
    val wifi: Boolean? = null,
    val wifiJoin: Boolean? = null,
    val deploymentFile: Boolean? = null,
    val sync: Boolean? = null,
    val restart: Boolean? = null,
    val reboot: Boolean? = null,
    val pairAgain: Boolean? = null,
)
