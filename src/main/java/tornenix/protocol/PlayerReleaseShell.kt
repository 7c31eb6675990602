/*
 * Lists release shell families, each tied to a fixed wire string used for both encoding and
 * decoding.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Release shell family, serialized by its kebab-case name. */
@Serializable
enum class PlayerReleaseShell {
    @SerialName("android")
    Android,
    @SerialName("universal-electron")
    UniversalElectron,
    @SerialName("universal-brightsign")
    UniversalBrightsign,
    @SerialName("wpf")
    Wpf,
    @SerialName("webos")
    Webos,
    @SerialName("epaper-ace")
    EpaperAce,
    /**
     * With default settings, decoding any string outside these seven names fails with a
     * SerializationException.
     */
    @SerialName("qr-mobile")
    QrMobile,
}
