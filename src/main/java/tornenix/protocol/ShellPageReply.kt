/*
 * Pairs a request id with an optional JSON result, which is serialized through JsonValueKeepNull
 * and defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("shell.reply")
data class ShellPageReply(
    val id: Long,
    @Serializable(JsonValueKeepNull::class)
    val result: JsonElement? = null,
) : ShellPage
