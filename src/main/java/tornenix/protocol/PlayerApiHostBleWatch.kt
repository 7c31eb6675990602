/*
 * Serializable host.bleWatch message implementing PlayerApiHost; only id is required, and the
 * other four fields default to null when absent from input.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("host.bleWatch")
@Serializable
data class PlayerApiHostBleWatch(
	val id: Long,
	val ibeacon: List<String>? = null,
	val eddystone: List<String>? = null,
	val addresses: List<String>? = null,
	val perSecond: Long? = null,
): PlayerApiHost
