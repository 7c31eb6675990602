/*
 * Carries a principal string as the variant of PlayerApiCommonBy whose serial name is "remote".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("remote")
data class PlayerApiCommonByRemote(
    val principal: String,
) : PlayerApiCommonBy
