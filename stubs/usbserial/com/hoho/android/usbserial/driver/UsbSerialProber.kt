// Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves:
// only the members the player uses, working on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Finds a driver for each attached adapter: by vendor id, else by a CDC-ACM interface. */
class UsbSerialProber {

    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.mapNotNull(::probeDevice)

    /**
     * Any device of these vendor ids matches here; the library's default table matches listed
     * vendor and product id pairs.
     */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? = when (device.vendorId) {
        0x067B -> ProlificSerialDriver(device)
        0x0403 -> FtdiSerialDriver(device)
        0x10C4 -> Cp21xxSerialDriver(device)
        0x1A86 -> Ch34xSerialDriver(device)
        else -> if ((0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM }) {
            CdcAcmSerialDriver(device)
        } else null
    }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}
