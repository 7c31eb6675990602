/*
 * Runs the serial stack against a played CDC-ACM controller. controller() builds the UsbDevice,
 * and plug adds it to Robolectric's UsbManager. The Wire shadow takes over UsbDeviceConnection:
 * bulk IN reads from a shared queue, bulk OUT writes to a shared buffer, and flags refuse control
 * requests, break reads and record close. The first test goes through a PairedShell: the
 * permission broadcast, a line each way with the page, the backend's sensors.recent, then the
 * detach. The second drives UsbControllers directly to see the backoff, the reopen after a broken
 * adapter, and quiet reads causing no change.
 */
package ai.tornenix.player.serial

import ai.tornenix.player.PairedShell
import ai.tornenix.player.mainUntil
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import tornenix.protocol.PlayerApiHostSerialPortState

/**
 * A CDC-ACM controller on USB, through the app's own path: AndroidPlatform's serial part (UsbControllers over
 * AndroidUsbLink and the usb-serial stand-in) with Robolectric's UsbManager as the system and [Wire] as the cable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbControllersTest.Wire::class])
class UsbControllersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(UsbManager::class.java)
    /**
     * One device object serves plugging, the permission grant and both broadcasts.
     */
    private val device = controller()

    /** The controller's end of the cable: bulk IN hands out what the test queued (-1 after the timeout, as a device does), bulk OUT records. */
    @Implements(UsbDeviceConnection::class)
    class Wire : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            // An OUT transfer reports its full length as sent and appends the bytes to written,
            // under the lock that wire() and the reset also take.
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) return length.also { synchronized(written) { written.write(buffer, offset, length) } }
            // A broken wire fails at once, while an empty queue fails only after the timeout. Both
            // return -1, so the time taken is all that tells them apart.
            if (broken) return -1
            // One queued array is handed out per transfer.
            val bytes = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            bytes.copyInto(buffer, offset)
            return bytes.size
        }

        // The overload without an offset goes through the one above, so both share the queue and
        // the flags.
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) = bulkTransfer(endpoint, buffer, 0, length, timeout)

        // Control requests succeed with their length unless refuses is set, which makes opening
        // fail as the second test expects.
        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
            if (refuses) -1 else length

        // Only records that the connection was closed.
        @Implementation
        fun close() { closed = true }

        // Robolectric creates shadow instances itself, so the test reaches the cable through this
        // shared state, which unplugged resets before each test. The flags are volatile because
        // the test sets them while the transfers read them.
        companion object {
            val incoming = LinkedBlockingQueue<ByteArray>()
            val written = ByteArrayOutputStream()
            @Volatile var broken = false
            @Volatile var refuses = false
            @Volatile var closed = false
            /**
             * Decodes what was sent as ASCII, under the lock.
             */
            fun wire() = synchronized(written) { written.toString(Charsets.US_ASCII.name()) }
        }
    }

    /** Vendor 0x2341 with a communication interface and a data interface with its two bulk endpoints. */
    private fun controller(): UsbDevice {
        val comm = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1)
        // Endpoint addresses with the top bit set (0x83, 0x81) are IN and 0x02 is OUT, which is
        // the direction Wire branches on.
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
        val data = UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(comm, data)) }
        // One configuration holds both interfaces, and the serial reader answers "1" for any
        // package.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0, "Arduino", "Uno", "1", arrayOf(config), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
    }

    private fun plug(permitted: Boolean) {
        // The host feature is declared before the device is added. permitted sets whether access
        // is already granted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted)
    }

    private fun UsbControllers.state() = ports().singleOrNull()?.let { it.state to it.problem }

    @Before
    fun unplugged() {
        Wire.incoming.clear()
        synchronized(Wire.written) { Wire.written.reset() }
        Wire.broken = false
        Wire.refuses = false
        Wire.closed = false
    }

    @Test
    fun linesFromTheControllerReachTheShellAndLinesGoOut() {
        // Without access the port waits, Closed, until the system's answer arrives.
        plug(permitted = false)
        PairedShell(tmp).use { it.run {
            val serial = platform.serial!!
            // Asked for the permission; the system's answer opens the port.
            until { serial.state()?.takeIf { it == (PlayerApiHostSerialPortState.Closed to "Waiting for the USB permission: allow it on the screen.") } }
            usb.grantPermission(device)
            // The answer is a broadcast to the app's own package, carrying the device and the
            // granted flag.
            app.sendBroadcast(Intent("ai.tornenix.player.USB_PERMISSION").setPackage(app.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
            until { serial.state()?.takeIf { it.first == PlayerApiHostSerialPortState.Open } }

            page("""{"type":"host","message":{"type":"core.ready","apiVersion":1}}""")
            // The controller sends a CRLF-ended line. The page gets it without the ending, under
            // port usb-1.
            Wire.incoming += "X001B[1]\r\n".toByteArray()
            val heard = until { frames.firstNotNullOfOrNull { f -> (f["message"] as? JsonObject)?.takeIf { it.text("type") == "host.serialLine" } } }
            assertEquals("usb-1 X001B[1]", "${heard.text("port")} ${heard.text("line")}")
            // A one-line write with id 5. The reply carries the same id, and the cable receives
            // the line with CRLF added.
            page("""{"type":"host","message":{"type":"host.serialWrite","id":5,"port":"usb-1","lines":["X001A[3]"]}}""")
            until { frames.firstOrNull { f -> (f["message"] as? JsonObject)?.let { it.text("type") == "host.reply" && it.text("id") == "5" } == true } }
            assertEquals("X001A[3]\r\n", Wire.wire())
            // The backend's sensors.recent lists both lines in order, each with its direction.
            val lines = backend.call(id, "sensors.recent").reply.obj("result")["lines"]!!.jsonArray.map { it.jsonObject }
            assertEquals(listOf("in usb-1 X001B[1]", "out usb-1 X001A[3]"), lines.map { "${it.text("direction")} ${it.text("port")} ${it.text("line")}" })

            // Unplugged: the system says so, and the port is closed.
            shadowOf(usb).removeUsbDevice(device)
            // Once the device is removed and announced as detached, the port closes, its
            // connection is closed, and writes fail.
            app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
            until { serial.state()?.takeIf { it == (PlayerApiHostSerialPortState.Closed to "Unplugged.") } }
            assertEquals(true, Wire.closed)
            assertEquals("usb-1 is not open.", runCatching { serial.write("usb-1", "x") }.exceptionOrNull()?.message)
        } }
    }

    @Test
    fun failuresAreRetriedAfterABackoff() {
        plug(permitted = true)
        Wire.refuses = true
        // Used without the shell; use closes it at the end.
        UsbControllers(AndroidUsbLink(app) {}, pollMs = 100).use { serial ->
            mainUntil { serial.state()?.takeIf { it.first == PlayerApiHostSerialPortState.Failed } }
            // The open fails on a refused control request.
            assertEquals("It could not be opened: Control request 32 failed", serial.state()?.second)
            // Reopened after the backoff; an adapter that stops answering ends the connection, which is reopened too.
            Wire.refuses = false
            mainUntil { serial.state()?.takeIf { it.first == PlayerApiHostSerialPortState.Open } }
            // Reads that fail at once end the connection with this problem. Clearing the flag lets
            // the port reopen.
            Wire.broken = true
            mainUntil { serial.state()?.takeIf { it == (PlayerApiHostSerialPortState.Failed to "It stopped: The adapter stopped answering") } }
            Wire.broken = false
            mainUntil { serial.state()?.takeIf { it.first == PlayerApiHostSerialPortState.Open } }
            // Reads that wait out their timeout with nothing to read are no failure: the port stays as it is.
            val changes = AtomicInteger()
            serial.onPorts { changes.incrementAndGet() }
            Thread.sleep(1_000)
            assertEquals(0, changes.get())
        }
    }
}
