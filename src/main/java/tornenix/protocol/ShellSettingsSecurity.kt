/*
 * Only these two values decode. Any other security string in a Wi-Fi setting fails decoding.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a Wi-Fi network is secured, encoded as the lowercase serial names. An open network takes no
 * passphrase; a psk network takes one (the pre-shared key Android's Wi-Fi configuration is given).
 */
@Serializable
enum class ShellSettingsSecurity {
    @SerialName("open") Open,
    @SerialName("psk") Psk,
}
