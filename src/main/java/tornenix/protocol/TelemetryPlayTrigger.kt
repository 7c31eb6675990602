package tornenix.protocol

import kotlinx.serialization.Serializable

/** What caused the play. */
@Serializable
public data class TelemetryPlayTrigger(
    /** Which source started the play. */
    val kind: TelemetryPlayTriggerKind? = null,

    val input: String? = null,

    val source: String? = null,
)
