package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject

/**
 * Everything a platform supplies to pair: where to reach the service, what the device trusts while it is
 * still unclaimed, and the identity it advertises.
 */
class PairingOptions(
    val url: String,
    val servers: List<String>,
    val trustPem: String,
    val sentinel: String,
    val deviceType: String,
    val model: String?,
    val resolution: Pair<Int, Int>?,
    val locale: String?,
    val shellVersion: String,
    val keys: DeviceKeys,
    val show: (view: JsonObject, network: String?) -> Unit,
    /** A self-contained enrollment token, if the device holds one. */
    val enrollmentToken: String? = null,
)
