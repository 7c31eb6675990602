/*
 * Enumerates emergency message severity levels, serialized by their exact constant names.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class EmergencyMessageSeverity {
  Extreme,
  Severe,
  Moderate,
  Minor,
  Unknown
}
