/*
 * Lists six BLE host states, each serialized by kotlinx.serialization as the lowercase string in
 * its SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostBleStateState {
	@SerialName("scanning")
	Scanning,
	@SerialName("idle")
	Idle,
	@SerialName("off")
	Off,
	@SerialName("refused")
	Refused,
	@SerialName("missing")
	Missing,
	@SerialName("failed")
	Failed,
}
