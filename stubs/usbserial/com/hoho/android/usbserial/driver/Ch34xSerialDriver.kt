// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/** WCH CH340/CH341: vendor requests writing the chip's registers. */
class Ch34xSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonUsbSerialPort(device) {
        override fun begin(usb: UsbDeviceConnection) {
            // This one request is the whole start-up here; the library's set-up also writes
            // registers and the handshake and checks the chip's state.
            control(0x40, 0xA1, 0, 0) // serial init
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            var factor = 1532620800L / baudRate
            var divisor = 3
            while (factor > 0xfff0 && divisor > 0) {
                factor = factor shr 3
                divisor--
            }
            factor = 0x10000 - factor
            control(0x40, 0x9A, 0x1312, ((factor and 0xff00) or divisor.toLong()).toInt())
            control(0x40, 0x9A, 0x0F2C, (factor and 0xff).toInt())
            // Line control: receive and send on, data bits 5-8 as 0-3, parity, two stop bits.
            var lcr = 0xC0 or (dataBits - 5)
            if (parity != UsbSerialPort.PARITY_NONE) lcr = lcr or 0x08 or ((parity - 1) shl 4)
            if (stopBits == 2) lcr = lcr or 0x04
            control(0x40, 0x9A, 0x2518, lcr)
        }
    }
}
