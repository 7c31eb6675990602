// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** Prolific PL2303: CDC-style line coding on interface 0. */
class ProlificSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonUsbSerialPort(device) {
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // The port is opened with no chip start-up here; the library's open first sends a
            // series of vendor requests.
            control(0x21, 0x20, 0, 0, lineCoding(baudRate, dataBits, stopBits, parity))
        }
    }
}
