/*
 * Enumerates emergency message status values, serialized by their exact constant names.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class EmergencyMessageStatus {
  Actual,
  Test,
  Exercise
}
