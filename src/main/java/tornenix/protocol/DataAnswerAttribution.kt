package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Attribution metadata carried beside a payload: a required text and
 * an optional url.
 */
@Serializable
data class DataAnswerAttribution(
    val text: String,
    val url: String? = null,
)
