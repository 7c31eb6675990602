package ai.tornenix.player.ble

/**
 * One filter of a scan, as text: a device address, manufacturer data under a company id, or
 * service data under a service UUID. Data and its mask are hex of equal length.
 */
data class FilterSpec(
    val address: String? = null,
    val company: Int? = null,
    val data: String? = null,
    val mask: String? = null,
    val service: String? = null,
    val serviceData: String? = null,
    val serviceMask: String? = null,
)
