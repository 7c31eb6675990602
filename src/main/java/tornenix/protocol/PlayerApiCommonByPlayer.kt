/*
 * Field-free PlayerApiCommonBy variant, written as JSON with kind set to "player".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("player")
data object PlayerApiCommonByPlayer : PlayerApiCommonBy
