/*
 * Serializable translated value, paired with its LayoutTranslationStatus and a sourceHash string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutTranslation(
    val value: String,
    val status: LayoutTranslationStatus,
    val sourceHash: String,
)
