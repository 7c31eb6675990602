/*
 * Field-less pairing view serialized as "waiting"; as a data object, it has a single instance.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("waiting")
data object ShellPagePairingViewWaiting : ShellPagePairingView
