/*
 * Fieldless "page.ready" ShellPage; as a data object, it has exactly one instance.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("page.ready")
data object ShellPageReady : ShellPage
