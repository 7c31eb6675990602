package ai.tornenix.shell

import kotlinx.serialization.Serializable

/**
 * The UDP controllers' ports ({"listen": n, "controller": n}): the port this machine listens on and the
 * port lines are sent to on each controller. Both are optional.
 */
@Serializable
data class UdpConfig(val listen: Int? = null, val controller: Int? = null)
