package ai.tornenix.player

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** The device admin this shell registers. */
class Admin : DeviceAdminReceiver() {
    /** The moment the profile is ours: record what provisioning handed over, apply the device
     *  owner's rules, then bring the player up. */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no task to start an
        // activity into.
        DeviceOwner.received(context, intent.extrasBundle(), "provisioning")
        DeviceOwner.apply(context, false)
        context.startActivity(Intent(context, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
