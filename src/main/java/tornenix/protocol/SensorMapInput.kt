/*
 * Serializable sensor mapping where only name is required; any field missing from the input
 * decodes as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapInput(
    val name: String,
    val controller: String? = null,
    val channel: Long? = null,
    val active: SensorMapActive? = null,
    val pattern: String? = null,
    val endPattern: String? = null
)
