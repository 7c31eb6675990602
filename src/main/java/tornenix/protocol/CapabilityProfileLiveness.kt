/*
 * Serializable liveness settings: a required kind plus four optional timing values, each null
 * unless given.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProfileLiveness(
    val kind: CapabilityProfileLivenessKind,
    val heartbeatIntervalS: Long? = null,
    val offlineAfterS: Long? = null,
    val wakeIntervalS: Long? = null,
    val graceS: Long? = null,
)
