/*
 * Describes the emergency condition leaf, serialized under the name "emergency"; each of its four
 * lists or thresholds is optional and defaults to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("emergency")
data class ConditionLeafEmergency(
    val sources: List<ConditionLeafEmergencySource>? = null,
    val events: List<String>? = null,
    val minSeverity: ConditionLeafEmergencyMinSeverity? = null,
    val presentations: List<ConditionLeafEmergencyPresentation>? = null,
) : ConditionLeaf
