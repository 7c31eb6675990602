/*
 * A PlayerApiHost variant serialized under "host.serialLine" that holds port, at and line as three
 * required strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.serialLine")
data class PlayerApiHostSerialLine(
    val port: String,
    val at: String,
    val line: String,
) : PlayerApiHost
