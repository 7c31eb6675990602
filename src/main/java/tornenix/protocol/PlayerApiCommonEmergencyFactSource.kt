/*
 * Origins of an emergency fact; each constant is serialized under its SerialName, such as CapFeed
 * as cap-feed.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiCommonEmergencyFactSource {
    @SerialName("manual")
    Manual,

    @SerialName("cap-feed")
    CapFeed,

    @SerialName("nws")
    Nws,

    @SerialName("ipaws")
    Ipaws;
}
