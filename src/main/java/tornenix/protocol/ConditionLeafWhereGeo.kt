/*
 * A geographic condition leaf, serialized under the name where.geo, whose fields are all optional
 * and become null when absent from the input.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("where.geo")
data class ConditionLeafWhereGeo(
    val lat: Double? = null,
    val lon: Double? = null,
    val radiusM: Double? = null,
    val polygon: List<List<Double>>? = null,
    val region: String? = null,
) : ConditionLeaf
