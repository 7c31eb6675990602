package ai.tornenix.player.serial

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import tornenix.protocol.PlayerApiHostSerialPortState

/** USB serial ports over a link that plays the system: plugging, the permission, lines in and out, failures. */
class UsbControllersTest {
    private class Link : UsbLink {
        @Volatile var attached = listOf(UsbAdapter("/dev/bus/usb/001/002", "CH340"))
        @Volatile var granted = false
        @Volatile var failOpen = false
        val asked = CopyOnWriteArrayList<String>()
        val written = CopyOnWriteArrayList<String>()
        val opened = CopyOnWriteArrayList<Pair<(ByteArray) -> Unit, (Exception?) -> Unit>>()
        var permission: (String, Boolean) -> Unit = { _, _ -> }
        var change: () -> Unit = {}
        override fun adapters() = attached
        override fun hasPermission(key: String) = granted
        override fun requestPermission(key: String) { asked += key }
        override fun onPermission(listener: (String, Boolean) -> Unit) { permission = listener }
        override fun onChange(listener: () -> Unit) { change = listener }
        override fun open(key: String, read: (ByteArray) -> Unit, ended: (Exception?) -> Unit): UsbConnection {
            if (failOpen) throw IOException("no answer")
            opened += read to ended
            return object : UsbConnection {
                override fun write(bytes: ByteArray) { written += String(bytes, Charsets.US_ASCII) }
                override fun close() {}
            }
        }
    }

    private fun <T : Any> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun UsbControllers.state() = ports().single().let { it.state to it.problem }

    @Test
    fun linesInAndOut() {
        val link = Link()
        UsbControllers(link, pollMs = 100).use { usb ->
            val lines = CopyOnWriteArrayList<String>()
            usb.onLine { port, line, _ -> lines += "$port $line" }
            // Asked once for the permission; opened when it is given.
            until { link.asked.singleOrNull() }
            assertEquals(PlayerApiHostSerialPortState.Closed to "Waiting for the USB permission: allow it on the screen.", usb.state())
            link.granted = true
            link.permission(link.attached[0].key, true)
            val (read, _) = until { link.opened.singleOrNull() }
            until { usb.state().takeIf { it.first == PlayerApiHostSerialPortState.Open } }
            assertEquals(1, link.asked.size)

            read("temp 21\r\nhum".toByteArray())
            read("id 40\n\r\n".toByteArray())
            assertEquals(listOf("usb-1 temp 21", "usb-1 humid 40"), lines)
            usb.write("usb-1", "on")
            assertEquals(listOf("on\r\n"), link.written)
        }
    }

    @Test
    fun failuresAndUnplugging() {
        val link = Link().apply { granted = true; failOpen = true }
        UsbControllers(link, pollMs = 100).use { usb ->
            until { usb.ports().singleOrNull()?.takeIf { it.state == PlayerApiHostSerialPortState.Failed } }
            assertEquals("It could not be opened: no answer", usb.state().second)
            // Reopened after the backoff, and again after the connection ends.
            link.failOpen = false
            val (_, ended) = until { link.opened.singleOrNull() }
            ended(IOException("cable"))
            until { usb.state().takeIf { it.second == "It stopped: cable" } }
            until { link.opened.getOrNull(1) }
            until { usb.state().takeIf { it.first == PlayerApiHostSerialPortState.Open } }
            // Unplugged: the port stays, empty, and a write finds it closed.
            link.attached = emptyList()
            link.change()
            until { usb.state().takeIf { it == (PlayerApiHostSerialPortState.Closed to "Unplugged.") } }
            assertEquals("usb-1 is not open.", runCatching { usb.write("usb-1", "x") }.exceptionOrNull()?.message)
        }
    }
}
