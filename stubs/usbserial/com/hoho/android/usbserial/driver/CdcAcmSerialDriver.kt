// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

/** USB CDC-ACM: a communication interface for the line settings and a data interface. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    /**
     * This always gives one port, on the first communication interface; the library makes one port
     * per communication interface on composite devices.
     */
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonUsbSerialPort(device) {
        private val all get() = (0 until device.interfaceCount).map(device::getInterface)
        private val comm: UsbInterface? get() = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }

        override fun interfaces(): List<UsbInterface> =
            listOfNotNull(comm) + all.filter { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // SET_LINE_CODING, a class request to the communication interface
            control(0x21, 0x20, 0, comm?.id ?: 0, lineCoding(baudRate, dataBits, stopBits, parity))
        }
    }
}
