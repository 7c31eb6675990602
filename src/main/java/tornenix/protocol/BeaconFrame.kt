/*
 * Enumerates five beacon frame kinds, which kotlinx serialization reads and writes by their
 * lowercase SerialName strings rather than the constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BeaconFrame {
    @SerialName("ibeacon") Ibeacon,
    @SerialName("eddystone-uid") EddystoneUid,
    @SerialName("eddystone-url") EddystoneUrl,
    @SerialName("eddystone-tlm") EddystoneTlm,
    @SerialName("altbeacon") Altbeacon,
}
