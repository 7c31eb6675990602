/*
 * Serializable record pairing a table name and a blob string with a Long version.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestDataSnapshot(
    val table: String,
    val blob: String,
    val version: Long,
)
