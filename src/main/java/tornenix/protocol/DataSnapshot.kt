package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Snapshot of one table at a given version: its column definitions and its rows,
 * each row keyed by column key.
 */
@Serializable
data class DataSnapshot(
    val table: String,
    val version: Long,
    val columns: List<DataSnapshotColumn>,
    val rows: List<Map<String, JsonElement>>,
)
