/*
 * Lists the units a telemetry field can carry. kotlinx serialization writes and reads each unit as
 * the lowercase string in its SerialName, not as the Kotlin constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetryFieldsFieldUnit {
    @SerialName("none")         None,
    @SerialName("percent")      Percent,
    @SerialName("bytes")        Bytes,
    @SerialName("count")        Count,
    @SerialName("seconds")      Seconds,
    @SerialName("milliseconds") Milliseconds,
    @SerialName("celsius")      Celsius,
    @SerialName("dbm")          Dbm,
    @SerialName("kbps")         Kbps,
}
