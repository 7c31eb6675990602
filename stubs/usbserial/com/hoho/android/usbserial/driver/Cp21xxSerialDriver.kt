// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/** Silicon Labs CP210x: vendor requests to the interface. */
class Cp21xxSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    /**
     * This always gives one port on interface 0; the library gives multi-port chips one port per
     * interface.
     */
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonUsbSerialPort(device) {
        override fun begin(usb: UsbDeviceConnection) {
            control(0x41, 0x00, 1, 0) // IFC_ENABLE
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val rate = byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte())
            control(0x41, 0x1E, 0, 0, rate) // SET_BAUDRATE
            control(0x41, 0x03, stopCode(stopBits) or (parity shl 4) or (dataBits shl 8), 0) // SET_LINE_CTL
        }
    }
}
