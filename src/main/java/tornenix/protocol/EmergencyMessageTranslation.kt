/*
 * Holds one locale's text for an emergency message; description and instruction default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyMessageTranslation(
    val locale: String,
    val headline: String,
    val description: String? = null,
    val instruction: String? = null
)
