/*
 * Names the three clip kinds, each written in JSON as its lowercase name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LayoutClipKind {
    @SerialName("enter") Enter,
    @SerialName("emphasis") Emphasis,
    @SerialName("exit") Exit,
}
