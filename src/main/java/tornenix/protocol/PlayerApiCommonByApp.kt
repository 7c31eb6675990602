/*
 * Variant of PlayerApiCommonBy, tagged "app" under kind, carrying app and instance strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("app")
data class PlayerApiCommonByApp(
    val app: String,
    val instance: String,
) : PlayerApiCommonBy
