/*
 * Turns USB serial adapters into keyed adapters, permission requests and open byte connections,
 * using the usb-serial-for-android library. Keys are USB device names, and each call looks the
 * device up again, so a key whose device was unplugged is handled at the moment of use. A receiver
 * is registered when the object is built. It forwards attach, detach and permission broadcasts to
 * listeners held in copy-on-write lists. Closing this object only unregisters that receiver; each
 * connection returned by open must be closed on its own.
 */
package ai.tornenix.player.serial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProlificSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * USB serial adapters through usb-serial-for-android: lists them, asks
 * Android for access, and opens one at [BAUD] 8N1.
 *
 * Plug changes and permission answers arrive as broadcasts and are passed on
 * to the listeners registered with [onChange] and [onPermission].
 */
class AndroidUsbLink(
    private val context: Context,
    private val log: (String) -> Unit,
) : UsbLink, AutoCloseable {

    private val manager = context.getSystemService(UsbManager::class.java)
    /**
     * Copy-on-write lists let the receiver iterate a snapshot while listeners are added from
     * another thread, without a ConcurrentModificationException.
     */
    private val changes = CopyOnWriteArrayList<() -> Unit>()
    private val answers = CopyOnWriteArrayList<(String, Boolean) -> Unit>()

    // Plug changes notify the change listeners; permission answers go to the
    // permission listeners with the device name and whether access was granted.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED,
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    changes.forEach { it() }

                // A permission broadcast without a device extra is dropped, and a missing grant
                // extra counts as denied.
                ACTION_PERMISSION -> deviceOf(intent)?.let { d ->
                    answers.forEach { it(d.deviceName, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_PERMISSION)
        }
        // The receiver is not exported, which is why the permission PendingIntent below names this
        // app's package explicitly.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Found afresh each time. */
    private fun drivers(): List<UsbSerialDriver> =
        UsbSerialProber.getDefaultProber().findAllDrivers(manager)

    override fun adapters(): List<UsbAdapter> =
        drivers().map { UsbAdapter(it.device.deviceName, chipOf(it)) }

    /**
     * An unknown or unplugged key gives a null device, and null compared with true yields false
     * instead of an exception.
     */
    override fun hasPermission(key: String): Boolean =
        deviceNamed(key)?.let(manager::hasPermission) == true

    override fun requestPermission(key: String) {
        val device = deviceNamed(key) ?: return
        // From Android 12 a PendingIntent must state its mutability; it is mutable so the system
        // can add the device and grant extras.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_PERMISSION).setPackage(context.packageName), flags,
        )
        // The answer is not returned here; it comes back later as the ACTION_PERMISSION broadcast
        // handled by the receiver.
        manager.requestPermission(device, intent)
    }

    override fun onChange(listener: () -> Unit) { changes.add(listener) }

    override fun onPermission(listener: (String, Boolean) -> Unit) { answers.add(listener) }

    override fun close() {
        // Unregistering twice throws IllegalArgumentException, so runCatching lets close be called
        // more than once.
        runCatching { context.unregisterReceiver(receiver) }
    }

    private fun deviceNamed(key: String): UsbDevice? =
        manager.deviceList[key]

    private fun deviceOf(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    @Throws(IOException::class)
    override fun open(
        key: String,
        read: (ByteArray) -> Unit,
        ended: (Exception?) -> Unit,
    ): UsbConnection {
        // Probing again means a key from an earlier adapters() call that has since gone fails here
        // with IllegalStateException from error(), not IOException.
        val driver = drivers().firstOrNull { it.device.deviceName == key }
            ?: error("The adapter is gone.")
        val usb = manager.openDevice(driver.device) ?: error("Android would not open it.")
        // Only the first port of a multi-port adapter is used; an adapter with no ports throws
        // NoSuchElementException.
        val port = driver.ports.first()

        // 115200 8N1; if the port cannot be opened or set up, it is closed
        // again before the error is passed on.
        try {
            port.open(usb)
            port.setParameters(BAUD, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        } catch (e: Exception) {
            runCatching { port.close() }
            throw e
        }

        // read and ended are called on the reader thread that start() launches, not on the
        // caller's thread.
        val io = SerialInputOutputManager(port, object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) = read(data)
            override fun onRunError(e: Exception) = ended(e)
        })
        io.start()

        return object : UsbConnection {
            // Blocks for up to WRITE_TIMEOUT_MS, and errors from the port reach the caller.
            override fun write(bytes: ByteArray) { port.write(bytes, WRITE_TIMEOUT_MS) }
            override fun close() {
                // The reader is stopped before the port closes, and each step has its own
                // runCatching, so a failure in one does not skip the other.
                runCatching { io.stop() }
                runCatching { port.close() }
            }
        }
    }

    companion object {
        const val BAUD = 115200

        /**
         * The action string only has to match between the PendingIntent and the receiver's filter.
         */
        private const val ACTION_PERMISSION = "ai.tornenix.player.USB_PERMISSION"
        private const val WRITE_TIMEOUT_MS = 1000

        /** The chip of a known driver; any other driver gets its class name
         *  without the "SerialDriver" suffix, at most 64 characters. */
        fun chipOf(driver: UsbSerialDriver): String = when (driver) {
            is ProlificSerialDriver -> "PL2303"
            is FtdiSerialDriver -> "FTDI"
            is Cp21xxSerialDriver -> "CP210x"
            is Ch34xSerialDriver -> "CH340"
            is CdcAcmSerialDriver -> "CDC ACM"
            else -> driver.javaClass.simpleName.removeSuffix("SerialDriver").take(64)
        }
    }
}
