/*
 * Severity levels; having no SerialName, each is serialized under its constant name, such as
 * Extreme.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiCommonEmergencyFactSeverity {
    Extreme,
    Severe,
    Moderate,
    Minor,
    Unknown;
}
