/*
 * One snapshot column; its key is the key each row map uses for this column's value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataSnapshotColumn(
    val key: String,
    val label: String,
    val type: DataSnapshotColumnType,
)
