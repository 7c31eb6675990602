/*
 * Serializable ShellPage variant whose four fields have no defaults, so each must be present when
 * decoding.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("shell.identify")
@Serializable
data class ShellPageIdentify(
    val id: Long,
    val label: String,
    val deviceId: String,
    val durationS: Long,
) : ShellPage
