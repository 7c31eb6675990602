package ai.tornenix.player

import android.app.Activity
import android.os.Bundle

/**
 * Handles the policy-compliance step of provisioning: records the extras,
 * applies the device-owner policy and reports success.
 */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceOwner.received(this, intent.extrasBundle(), "provisioning")
        // Passes false, as PlayerService.onCreate does at start.
        DeviceOwner.apply(this, false)
        // This step has no failure path; it always reports success.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
