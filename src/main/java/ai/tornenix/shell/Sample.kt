package ai.tornenix.shell

/**
 * One measurement. Every field is optional; an absent reading stays null.
 */
data class Sample(
    val cpuPct: Double? = null,
    val memPct: Double? = null,
    val tempC: Double? = null,
    val storageTotalBytes: Long? = null,
    val storageFreeBytes: Long? = null,
    val networkType: String? = null,
    val rssiDbm: Int? = null,
    val batteryPct: Double? = null,
    val batteryCharging: Boolean? = null,
)
