package ai.tornenix.player

import android.content.Context

/**
 * Every caller gets null, so vendor features report as unavailable.
 */
object Vendors {
    /** The vendor for this box. No vendors are registered, so this is always null. */
    fun create(context: Context, log: (String) -> Unit): Vendor? = null

    /** The device type a vendor knows. Null here. */
    fun deviceType(context: Context): String? = null
}
