package ai.tornenix.player

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/**
 * Records the provisioning extras and answers the provisioning-mode request
 * with the fully managed device mode.
 */
class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extras are recorded before answering, since the activity finishes at once.
        DeviceOwner.received(this, intent.extrasBundle(), "provisioning")

        // Always answers fully managed; the request's allowed modes are not consulted.
        setResult(
            RESULT_OK,
            Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            ),
        )
        finish()
    }
}
