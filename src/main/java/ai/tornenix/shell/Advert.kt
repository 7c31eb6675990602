package ai.tornenix.shell

/** One advert. `manufacturer` is (company id → payload); `service` is (UUID → payload). Both default to empty. */
class Advert(
    val address: String,
    val rssi: Int,
    val atMs: Long,
    val manufacturer: List<Pair<Int, ByteArray>> = emptyList(),
    val service: List<Pair<String, ByteArray>> = emptyList(),
)
