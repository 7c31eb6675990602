/*
 * A PlayerApiHost carrying one Long id, serialized under the name "host.describe".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("host.describe")
@Serializable
data class PlayerApiHostDescribe(val id: Long) : PlayerApiHost
