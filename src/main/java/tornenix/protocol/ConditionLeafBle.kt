package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// BLE presence condition leaf, serialized under the "ble" type name.

@Serializable
@SerialName("ble")
data class ConditionLeafBle(
    val beacons: List<String>,
    val minRssi: Long? = null,
    val minCount: Long? = null,
    val forMs: Long? = null,
    val mode: ConditionLeafBleMode? = null,
    val holdMs: Long? = null,
    val cooldownMs: Long? = null,
    val debounceMs: Long? = null,
) : ConditionLeaf
