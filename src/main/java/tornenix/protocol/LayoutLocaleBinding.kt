package tornenix.protocol

import kotlinx.serialization.Serializable

/** Locale binding config. */
@Serializable
data class LayoutLocaleBinding(
    val column: String? = null,
    /** Field name to value map. */
    val fields: Map<String, String>? = null,
)
