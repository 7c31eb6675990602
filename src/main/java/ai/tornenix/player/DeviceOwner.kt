package ai.tornenix.player

import ai.tornenix.player.ble.BlePermission
import ai.tornenix.shell.DeploymentText
import ai.tornenix.shell.Files

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.UserManager
import android.provider.Settings
import android.util.Log

import java.io.File

/**
 * Turns the player into a kiosk when Tornenix is the device owner, and reports how the app is
 * managed.
 *
 * **Pairing.** A deployment file arrives by a provisioning intent ([received]), by managed
 * configuration, or picked by the technician ([picked]). It is kept on disk and handed on as text.
 *
 * **Lock task.** As Device Owner the player's task is pinned; the technician's helpers are
 * re-admitted only when asked for.
 */
object DeviceOwner {

    /** The managed-configuration key that carries the deployment file. */
    const val RESTRICTION_DEPLOYMENT = "deploymentFile"

    /** The provisioning admin extra that carries the deployment file inline. */
    const val EXTRA_DEPLOYMENT = "tornenix.deployment"

    /**
     * The admin component that every DevicePolicyManager call below is made as.
     */
    fun admin(context: Context): ComponentName = ComponentName(context, Admin::class.java)

    private fun dpm(context: Context): DevicePolicyManager =
        context.getSystemService(DevicePolicyManager::class.java)

    fun isOwner(context: Context): Boolean = dpm(context).isDeviceOwnerApp(context.packageName)

    /** Whether a claim is on file in the identity directory. */
    fun paired(context: Context, identityDir: String? = null): Boolean =
        File(identityDir ?: File(context.filesDir, "identity").path, "claim.json").isFile

    enum class Management(val wire: String) {
        DEVICE_OWNER("device-owner"),
        MANAGED("managed"),
        NONE("none"),
    }

    /** What manages this app. */
    fun management(context: Context): Management {
        // The owner check comes first, so a Device Owner is never reported as merely managed.
        if (isOwner(context)) return Management.DEVICE_OWNER
        // Only admins from other packages count here. A null list means no admins, and orEmpty
        // turns it into none.
        val customAdmin = dpm(context).activeAdmins
            .orEmpty()
            .any { it.packageName != context.packageName }
        if (customAdmin) return Management.MANAGED
        // If lock task is permitted without this app being owner, some other owner allowed it.
        if (dpm(context).isLockTaskPermitted(context.packageName)) return Management.MANAGED
        // Any managed configuration at all counts, even keys this app does not read.
        if (!restrictions(context).isEmpty()) return Management.MANAGED
        return Management.NONE
    }

    /**
     * As Device Owner: pin the task, make the player the home screen and keep the screen on.
     * Returns whether the owner path is active.
     */
    fun apply(context: Context, systemSettings: Boolean): Boolean {
        // The policy calls below need Device Owner, so without it nothing is changed.
        if (!isOwner(context)) return false
        val dpm = dpm(context)
        val admin = admin(context)

        // Re-admitting the helpers stays an operator decision within the owner path too.
        val allowed = (listOf(context.packageName) +
            if (systemSettings) helperPackages(context) else emptyList()).distinct()
        // This replaces the whole list, so applying with systemSettings off removes helpers
        // admitted earlier.
        dpm.setLockTaskPackages(admin, allowed.toTypedArray())
        // No system UI features while the task is pinned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setLockTaskFeatures exists from API 28. Below that the features call is left out.
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
        }
        // The player is the home screen.
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // A persistent preferred activity stays in force across reboots until it is cleared.
        dpm.addPersistentPreferredActivity(admin, home,
            ComponentName(context, PlayerActivity::class.java))

        dpm.setKeyguardDisabled(admin, true)
        dpm.setStatusBarDisabled(admin, true)
        // The value is a mask of plug types: AC 1 + USB 2 + wireless 4 = 7. A failure is logged
        // and the rest of the kiosk still applies.
        runCatching { dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7") }
            .onFailure { Log.w(AndroidPlatform.TAG, "could not keep the screen on while plugged in: ${it.message}") }

        // Logged on change only.
        val admitted = allowed.joinToString()
        // apply can run repeatedly with the same list. Only a change in the admitted packages is
        // logged.
        if (admitted != lastAllowed) {
            Log.i(AndroidPlatform.TAG, "kiosk applied as Device Owner; lock task allows $admitted")
        }
        lastAllowed = admitted
        return true
    }

    /**
     * Grant this app the camera permission as Device Owner.
     *
     * `canAdminGrantSensorsPermissions()` (API 31+) says whether the admin may grant it at all, so
     * refusal is a value rather than an exception at the call site.
     */
    fun grantCamera(context: Context): Boolean {
        if (!isOwner(context)) return false
        val dpm = dpm(context)
        // Below API 31 this check does not exist, so the grant is attempted directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !dpm.canAdminGrantSensorsPermissions()) return false
        val granted = runCatching {
            dpm.setPermissionGrantState(admin(context), context.packageName, Manifest.permission.CAMERA,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }.onFailure {
            Log.w(AndroidPlatform.TAG, "could not grant the camera as Device Owner: ${it.message}")
        }
        // Both a false result and a thrown exception read as not granted.
        return granted.getOrDefault(false)
    }

    /* ---- BLE access alongside the camera --------------------------------------------------------

       Device Owner grants the Bluetooth permissions as it grants the camera, so no dialog has to
       be answered. (The runtime flow is BlePermission.) */

    /** Whether every BLE permission was granted by Device Owner; stops at the first that fails. */
    fun grantBluetooth(context: Context): Boolean {
        if (!isOwner(context)) return false
        val dpm = dpm(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !dpm.canAdminGrantSensorsPermissions()) return false
        // all stops at the first failure, and permissions granted before it stay granted. An empty
        // NEEDED list gives true.
        return BlePermission.NEEDED.all { permission ->
            runCatching {
                dpm.setPermissionGrantState(admin(context), context.packageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }.onFailure {
                Log.w(AndroidPlatform.TAG, "could not grant $permission as Device Owner: ${it.message}")
            }.getOrDefault(false)
        }
    }

    /* ---- the technician's role --------------------------------------------------------------

       The pinned task can re-admit the two screens a technician reaches for: WiFi settings and
       the document picker. */

    /** The WiFi settings screen, resolved on this device rather than named here. */
    fun wifiSettings(): Intent = Intent(Settings.ACTION_WIFI_SETTINGS)

    /** The OS document picker for a deployment file. */
    fun openDeployment(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")

    /**
     * The packages of the helpers the technician needs, resolved on this device rather than named.
     * `android` (the resolver) is never admitted.
     */
    fun helperPackages(context: Context): List<String> = listOf(wifiSettings(), openDeployment())
        .mapNotNull { context.packageManager.resolveActivity(it, 0)?.activityInfo?.packageName }
        .filter { it != "android" }

    /**
     * Only apply touches this. It is null until the first call, so the first apply always logs.
     */
    @Volatile private var lastAllowed: String? = null

    /* ---- the two ways a deployment file arrives ---- */

    private const val PROVISIONED = "provisioned.tornenix-deployment"
    /**
     * Each source has its own file, so a picked file never overwrites a provisioned one.
     */
    private const val PICKED = "picked.tornenix-deployment"

    /**
     * Keep the deployment file from provisioning admin extras, if there is one. A missing or blank
     * extra is normal and ignored.
     */
    fun received(context: Context, extras: PersistableBundle?, source: String) {
        val deployment = extras?.getString(EXTRA_DEPLOYMENT)?.takeIf { it.isNotBlank() } ?: return
        // A later provisioning extra replaces the file kept from an earlier one.
        keep(context, PROVISIONED, deployment)
        Log.i(AndroidPlatform.TAG, "a deployment file came with $source")
    }

    /** Keep a deployment file the technician pasted or picked. */
    fun picked(context: Context, text: String) = keep(context, PICKED, text)

    /** Store the trimmed text under [name] in the app's files. */
    private fun keep(context: Context, name: String, deployment: String) {
        Files.replace(File(context.filesDir, name), deployment.trim())
    }

    /**
     * Where the deployment file came from, by precedence: provisioning first, then managed
     * configuration, then a file the technician picked.
     */
    fun deploymentFile(context: Context): DeploymentText? {
        // A provisioned file wins even when managed configuration is also set. Restrictions are
        // read fresh on every call.
        File(context.filesDir, PROVISIONED).takeIf { it.isFile }?.let {
            return DeploymentText(it.readText(), "provisioning")
        }
        // A blank managed value falls through to the picked file.
        restrictions(context).getString(RESTRICTION_DEPLOYMENT)?.takeIf { it.isNotBlank() }?.let {
            return DeploymentText(it, "managed configuration")
        }
        File(context.filesDir, PICKED).takeIf { it.isFile }?.let {
            return DeploymentText(it.readText(), "a picked file")
        }
        // Null when no source holds a deployment file.
        return null
    }

    /**
     * Never null: an absent result becomes an empty Bundle, which management reads as no
     * configuration.
     */
    private fun restrictions(context: Context): Bundle =
        context.getSystemService(UserManager::class.java)
            .getApplicationRestrictions(context.packageName)
            ?: Bundle()
}
