/*
 * Wraps one PlayerApiCommonConnection as a PlayerApiHost, serialized under the type name
 * "host.connection".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("host.connection")
@Serializable
data class PlayerApiHostConnection(val connection: PlayerApiCommonConnection) : PlayerApiHost
