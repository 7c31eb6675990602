package ai.tornenix.shell

import kotlinx.serialization.Serializable

// Pairing config: the page URL and optional settings.
@Serializable
data class PairingConfig(
    val url: String,
    val model: String? = null,
    val locale: String? = null,
    val refusedGraceS: Int? = null,
    val joinedS: Int? = null,
)
