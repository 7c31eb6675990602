/*
 * Lists the sources a played ad may come from; serialization writes and reads each value by its
 * SerialName string, not its constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetryPlayAdSource {
    @SerialName("sponsorship")
    Sponsorship,
    @SerialName("guaranteed")
    Guaranteed,
    @SerialName("programmatic")
    Programmatic,
    @SerialName("nonGuaranteed")
    NonGuaranteed,
    @SerialName("house")
    House,
}
