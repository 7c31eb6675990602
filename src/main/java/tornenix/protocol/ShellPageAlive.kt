package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Liveness signal from the page. */
@Serializable
@SerialName("page.alive")
data object ShellPageAlive : ShellPage
