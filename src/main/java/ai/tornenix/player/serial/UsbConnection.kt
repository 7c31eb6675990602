package ai.tornenix.player.serial

/** An open serial connection to an adapter. */
interface UsbConnection {
    /**
     * Sends bytes to the adapter; write failures are thrown to the caller.
     */
    fun write(bytes: ByteArray)
    fun close()
}
