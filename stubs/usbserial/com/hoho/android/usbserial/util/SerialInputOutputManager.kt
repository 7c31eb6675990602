// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

/** Reads a port on a thread of its own and hands each chunk to [listener]. */
class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        check(thread == null) { "Already started" }
        running = true
        thread = Thread({
            val buffer = ByteArray(4096)
            try {
                while (running) {
                    val n = port.read(buffer, READ_TIMEOUT_MS)
                    if (n > 0) listener.onNewData(buffer.copyOf(n))
                }
            } catch (e: Exception) {
                if (running) {
                    running = false
                    listener.onRunError(e)
                }
            }
        }, "usb-serial-io").apply { isDaemon = true; start() }
    }

    /** Ends the reader after its current read. */
    fun stop() {
        running = false
    }

    private companion object {
        const val READ_TIMEOUT_MS = 200
    }
}
