package ai.tornenix.player

import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkTypesTest {
    /** The heartbeat's network type: Ethernet before Wi-Fi before cellular, anything else "other". */
    @Test
    fun precedence() {
        assertEquals("ethernet", NetworkTypes.of(ethernet = true, wifi = true, cellular = true))
        assertEquals("wifi", NetworkTypes.of(ethernet = false, wifi = true, cellular = true))
        assertEquals("cellular", NetworkTypes.of(ethernet = false, wifi = false, cellular = true))
        assertEquals("other", NetworkTypes.of(ethernet = false, wifi = false, cellular = false))
    }
}
