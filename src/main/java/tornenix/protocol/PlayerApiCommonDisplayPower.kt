/*
 * Display power modes, each serialized under its lowercase SerialName rather than the Kotlin
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiCommonDisplayPower {
    @SerialName("on")
    On,

    @SerialName("standby")
    Standby,

    @SerialName("unknown")
    Unknown,
}
