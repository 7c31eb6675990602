/*
 * A serializable result that nests one PlayerApiCommonDisplay value under the field name display.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiResultsDisplay(
    val display: PlayerApiCommonDisplay
)
