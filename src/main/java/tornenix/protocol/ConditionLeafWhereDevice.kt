package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "Device & environment" area conditions. Every element is optional and
 * defaults to null.
 */
@Serializable
@SerialName("where.device")
data class ConditionLeafWhereDevice(
    val deviceTypes: List<String>? = null,
    val orientation: ConditionLeafWhereDeviceOrientation? = null,
    val touch: Boolean? = null,
    val peripheral: String? = null,
    val devices: List<String>? = null,
    val zone: String? = null,
    val field: ConditionLeafWhereDeviceField? = null,
) : ConditionLeaf
