package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Announces that the host is ready.
 *
 * @property apiVersion version of the host API surface.
 */
@SerialName("core.ready")
@Serializable
public data class PlayerApiHostReady(public val apiVersion: Long) : PlayerApiHost
