/*
 * Serializable emergency fact combining its source, severity, presentation mode and test flag.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Only event and category may be omitted when decoding, since they are the only properties with
 * defaults.
 */
@Serializable
data class PlayerApiCommonEmergencyFact(
    val source: PlayerApiCommonEmergencyFactSource,
    val severity: PlayerApiCommonEmergencyFactSeverity,
    val presentation: PlayerApiCommonEmergencyFactPresentation,
    val event: String? = null,
    val category: List<PlayerApiCommonEmergencyFactCategory>? = null,
    val test: Boolean,
)
