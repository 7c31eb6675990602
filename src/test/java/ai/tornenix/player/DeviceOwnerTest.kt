/*
 * Checks the order in which DeviceOwner.deploymentFile picks its source. Sources are added from
 * lowest to highest precedence, so each step must override the one before it.
 */
package ai.tornenix.player

import android.os.Bundle
import android.os.PersistableBundle
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerTest {
    /** Where the shell's deployment file comes from: provisioning, then managed configuration, then a picked file. */
    @Test
    fun deploymentSources() {
        val context = RuntimeEnvironment.getApplication()
        // Pairs the source's label with its text, or gives null when no source has a file.
        fun source() = DeviceOwner.deploymentFile(context)?.let { it.source to it.text }
        assertNull(source())

        // Leading and trailing whitespace is trimmed from what is stored.
        DeviceOwner.picked(context, "  picked text\n")
        assertEquals("a picked file" to "picked text", source())

        // The shadow UserManager stands in for the restrictions a device management console would
        // set.
        shadowOf(context.getSystemService(UserManager::class.java)).setApplicationRestrictions(
            context.packageName, Bundle().apply { putString(DeviceOwner.RESTRICTION_DEPLOYMENT, "managed text") },
        )
        assertEquals("managed configuration" to "managed text", source())

        DeviceOwner.received(context, PersistableBundle().apply { putString(DeviceOwner.EXTRA_DEPLOYMENT, "provisioned text") }, "test")
        assertEquals("provisioning" to "provisioned text", source())
    }
}
