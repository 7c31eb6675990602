package ai.tornenix.shell

import kotlinx.serialization.Serializable

// Storage settings ({"maxBytes": n}); maxBytes is optional.
@Serializable
data class StorageConfig(val maxBytes: Long? = null)
