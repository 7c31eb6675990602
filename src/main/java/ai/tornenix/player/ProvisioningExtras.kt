package ai.tornenix.player

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle

/** On Android 13 the typed accessor exists; before it, the untyped extra is the only path. */
@Suppress("DEPRECATION")
internal fun Intent.extrasBundle(): PersistableBundle? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        /**
         * The typed overload gives null when the extra is absent or not a PersistableBundle.
         */
        getParcelableExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
            PersistableBundle::class.java,
        )
    else getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
