/*
 * Enumerates the severity levels accepted for minSeverity, each serialized by its exact
 * capitalized name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafEmergencyMinSeverity {
    /**
     * Ordinals follow declaration order, from Extreme at 0 to Unknown at 4.
     */
    @SerialName("Extreme") Extreme,
    @SerialName("Severe") Severe,
    @SerialName("Moderate") Moderate,
    @SerialName("Minor") Minor,
    @SerialName("Unknown") Unknown,
}
