/*
 * A serializable result that holds a single Long value under the field name delivered.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiResultsDelivered(
    val delivered: Long
)
