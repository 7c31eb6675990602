// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/**
 * A port on the bulk endpoints of one interface; the chip's own set-up is [begin] and
 * [setParameters].
 */
abstract class CommonUsbSerialPort(protected val device: UsbDevice) : UsbSerialPort {

    protected var connection: UsbDeviceConnection? = null
    private val claimed = ArrayList<UsbInterface>()
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null

    /** The interfaces to claim; bulk endpoints are looked for in each of them. */
    protected open fun interfaces(): List<UsbInterface> = listOf(device.getInterface(0))

    /** The chip's set-up once the interfaces are claimed. */
    protected open fun begin(usb: UsbDeviceConnection) {}

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        this.connection = connection
        try {
            for (i in interfaces()) {
                if (!connection.claimInterface(i, true)) throw IOException("Could not claim interface ${i.id}")
                claimed.add(i)
                for (e in (0 until i.endpointCount).map(i::getEndpoint)) {
                    if (e.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (e.direction == UsbConstants.USB_DIR_IN) readEndpoint = readEndpoint ?: e
                    else writeEndpoint = writeEndpoint ?: e
                }
            }
            if (readEndpoint == null || writeEndpoint == null) throw IOException("No bulk endpoints")
            begin(connection)
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    protected fun usb(): UsbDeviceConnection = connection ?: throw IOException("Not open")

    /** A control transfer out, as the chips use them for their set-up. */
    protected fun control(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray? = null) {
        val n = usb().controlTransfer(requestType, request, value, index, data, data?.size ?: 0, TIMEOUT_MS)
        if (n < 0) throw IOException("Control request $request failed")
    }

    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        val start = System.nanoTime()
        val n = usb().bulkTransfer(readEndpoint, dest, dest.size, timeoutMs)
        // -1 stands for both a timeout and a failure; a quick -1 is a failure. nanoTime moves on every thread.
        if (n < 0 && (System.nanoTime() - start) / 1_000_000 < timeoutMs / 2) throw IOException("The adapter stopped answering")
        return maxOf(n, 0)
    }

    override fun write(src: ByteArray, timeoutMs: Int) {
        var offset = 0
        while (offset < src.size) {
            val n = usb().bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeoutMs)
            if (n <= 0) throw IOException("Write failed after $offset of ${src.size} bytes")
            offset += n
        }
    }

    override fun close() {
        val usb = connection ?: return
        claimed.forEach { runCatching { usb.releaseInterface(it) } }
        claimed.clear()
        readEndpoint = null
        writeEndpoint = null
        connection = null
        usb.close()
    }

    companion object {
        const val TIMEOUT_MS = 5000

        /** The 7 bytes of CDC SET_LINE_CODING: rate, stop bits (0: 1, 1: 1.5, 2: 2), parity, data bits. */
        fun lineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int): ByteArray = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopCode(stopBits).toByte(), parity.toByte(), dataBits.toByte(),
        )

        /** The stop bits as the chips code them: 0 for 1, 1 for 1.5 (asked for as 3), 2 for 2. */
        fun stopCode(stopBits: Int): Int = if (stopBits == 2) 2 else if (stopBits == 3) 1 else 0
    }
}
