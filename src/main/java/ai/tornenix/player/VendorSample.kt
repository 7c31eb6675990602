package ai.tornenix.player

/** What a vendor can add to the report of this display; null where it has nothing. */
data class VendorSample(
    val cpuPct: Double? = null,
    val tempC: Double? = null,
    val memPct: Double? = null,
    val networkType: String? = null,
    val rssiDbm: Int? = null
)
