/*
 * Column value kinds a snapshot can declare; each is serialized under the lowercase name given by
 * its SerialName annotation rather than its Kotlin entry name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataSnapshotColumnType {
    @SerialName("text")
    Text,

    @SerialName("number")
    Number,

    @SerialName("currency")
    Currency,

    @SerialName("date")
    Date,

    @SerialName("datetime")
    Datetime,

    @SerialName("url")
    Url,

    @SerialName("boolean")
    Boolean,
}
