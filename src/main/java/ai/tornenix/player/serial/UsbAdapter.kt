package ai.tornenix.player.serial

/** A serial adapter found on USB. [key] is its USB device name. */
data class UsbAdapter(val key: String, val chip: String)
