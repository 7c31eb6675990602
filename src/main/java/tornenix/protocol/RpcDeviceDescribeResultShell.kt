/*
 * Shell kinds a device description may report, each decoded from its lowercase serial name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcDeviceDescribeResultShell {
    /**
     * Decoding matches these strings, not the constant names.
     */
    @SerialName("android") Android,
    @SerialName("universal-electron") UniversalElectron,
    @SerialName("universal-brightsign") UniversalBrightsign,
    @SerialName("wpf") Wpf,
    @SerialName("webos") Webos,
    @SerialName("epaper-ace") EpaperAce,
    @SerialName("qr-mobile") QrMobile,
}
