// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/** FTDI single-port chips: vendor requests; every packet read starts with 2 status bytes. */
class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonUsbSerialPort(device) {
        override fun begin(usb: UsbDeviceConnection) {
            control(0x40, 0, 0, 1) // SIO_RESET
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // The divisor of the 3 MHz clock in eighths; the eighths are coded as the chip wants.
            val eighths = (24_000_000 + baudRate / 2) / baudRate
            val code = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)[eighths and 7]
            control(0x40, 3, (eighths shr 3) or ((code and 3) shl 14), code shr 2) // SET_BAUD_RATE
            control(0x40, 4, dataBits or (parity shl 8) or (stopCode(stopBits) shl 11), 1) // SET_DATA
        }

        override fun read(dest: ByteArray, timeoutMs: Int): Int {
            // Packets are taken as 64 bytes here; the library strips the status bytes per packet
            // of the read endpoint's max packet size.
            val packet = 64
            val buffer = ByteArray(dest.size)
            val n = super.read(buffer, timeoutMs)
            var out = 0
            var at = 0
            while (at < n) {
                val end = minOf(at + packet, n)
                for (i in at + 2 until end) dest[out++] = buffer[i]
                at = end
            }
            return out
        }
    }
}
