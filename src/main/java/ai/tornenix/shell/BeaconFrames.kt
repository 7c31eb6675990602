package ai.tornenix.shell

/** Reads iBeacon, AltBeacon and Eddystone (UID/URL/TLM) frames from one advert. */
object BeaconFrames {
  const val EDDYSTONE_SERVICE = "0000feaa-0000-1000-8000-00805f9b34fb"
  const val IBEACON_COMPANY = 0x004C
  private const val URL_SCHEMES = 4
  private const val URL_CODES = 14

  /** The frame this advert carries, as (protocol, identity). */
  fun read(a: Advert): Pair<String, String?>? {
    for ((company, data) in a.manufacturer) {
      // iBeacon layout is 0x02 0x15, a 16-byte UUID, then major, minor and power: 23 bytes.
      if (company == IBEACON_COMPANY && data.size == 23 && data[0] == 0x02.toByte() && data[1] == 0x15.toByte()) {
        val uuid = uuid(data.copyOfRange(2, 18))
        return "ibeacon" to uuid
      }
      // Matched under any company id, and only after the iBeacon test fails.
      if (data.size == 24 && data[0] == 0xBE.toByte() && data[1] == 0xAC.toByte()) {
        return "altbeacon" to null
      }
    }
    for ((uuid, data) in a.service) {
      if (uuid != EDDYSTONE_SERVICE || data.isEmpty()) continue
      // Unsigned values, so 0x10 and 0x20 compare as written.
      val b = data.map { it.toInt() and 0xFF }
      // Identity is the 10-byte namespace only; the instance id after it is ignored.
      if (b[0] == 0x00 && (b.size == 18 || b.size == 20)) return "eddystone-uid" to hex(data.copyOfRange(2, 12))
      if (b[0] == 0x10 && b.size in 3..20 && b[2] < URL_SCHEMES) {
        // A URL byte that is neither an expansion code nor printable ASCII rejects the whole advert.
        if (b.drop(3).any { it >= URL_CODES && it !in 33..126 }) return null
        return "eddystone-url" to null
      }
      if (b[0] == 0x20 && b.size == 14 && b[1] == 0x00) return "eddystone-tlm" to null
    }
    return null
  }

  private fun uuid(b: ByteArray): String {
    val h = hex(b)
    return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
  }

  fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
