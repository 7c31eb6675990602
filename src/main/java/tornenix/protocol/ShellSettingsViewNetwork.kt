/*
 * Holds one network's state as decoded from JSON by kotlinx.serialization; every field is nullable
 * and defaults to null, so missing keys still decode.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShellSettingsViewNetwork(

    @SerialName("type")
    val type: ShellSettingsViewNetworkType? = null,

    @SerialName("addresses")
    val addresses: List<String>? = null,

    @SerialName("wifiSignalDbm")
    val wifiSignalDbm: Long? = null,

    @SerialName("proxy")
    val proxy: ShellSettingsProxy? = null

)
