// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** One serial port of an adapter. */
interface UsbSerialPort {
    /** Claims the port's interfaces over [connection], which the port then owns and closes. */
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Reads what has arrived, waiting up to [timeoutMs]; 0 when nothing came. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeoutMs: Int): Int

    @Throws(IOException::class)
    fun write(src: ByteArray, timeoutMs: Int)

    @Throws(IOException::class)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
