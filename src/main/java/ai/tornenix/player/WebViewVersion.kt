package ai.tornenix.player

import android.content.Context
import androidx.webkit.WebViewCompat

/**
 * Classifies the device WebView by its version string. The WebView updates
 * independently of the OS, so the OS API level alone does not tell its version.
 */
object WebViewVersion {
    /** Lowest supported WebView major version. */
    const val MINIMUM = 94

    /** WebView provider packages read directly when the active one can't be read. */
    private val PROVIDERS = listOf("com.google.android.webview", "com.android.webview", "com.android.chrome")

    /**
     * The installed WebView version, or null if none. Tries the active provider
     * first, then reads each provider's version directly, so a WebView whose active
     * package can't be read is not reported as missing.
     * Never throws: disabled packages and absent WebView APIs both yield null.
     */
    fun installed(context: Context, override: String? = null): String? {
        // A non-null override is returned as given, without looking at any installed WebView or
        // checking that it parses.
        override?.let { return it }
        runCatching { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }.getOrNull()?.let { return it }
        for (pkg in PROVIDERS) {
            val info = runCatching { context.packageManager.getPackageInfo(pkg, 0) }.getOrNull()
            // A provider whose package is disabled is skipped. One with no applicationInfo still
            // counts as enabled.
            val version = info?.versionName?.takeIf { info.applicationInfo?.enabled != false }
            if (version != null) return version
        }
        return null
    }

    /** Diagnostic snapshot of the active and installed WebView providers. */
    fun describe(context: Context): String {
        val active = runCatching {
            WebViewCompat.getCurrentWebViewPackage(context)?.let { "${it.packageName} ${it.versionName}" }
        }.getOrElse { "error: ${it.message}" }
        val installed = PROVIDERS.mapNotNull { pkg ->
            runCatching { context.packageManager.getPackageInfo(pkg, 0) }
                .getOrNull()?.let { "$pkg ${it.versionName}${if (it.applicationInfo?.enabled == false) " (disabled)" else ""}" }
        }
        return "current: ${active ?: "none"}; installed: ${installed.ifEmpty { listOf("none") }.joinToString()}"
    }

    /**
     * Takes the text before the first dot, so "95.0.4638.74" gives 95. A null, empty or
     * non-numeric lead gives null.
     */
    fun major(versionName: String?): Int? =
        versionName?.substringBefore('.')?.trim()?.toIntOrNull()

    /** Classify an installed WebView version by its major number. */
    fun check(versionName: String?): Found {
        val major = major(versionName) ?: return Found.Missing
        // The version cannot be null here, because major returned a number only for a non-null
        // string.
        return if (major >= MINIMUM) Found.Supported(versionName!!) else Found.TooOld(versionName!!)
    }

    sealed interface Found {
        /** No WebView, or its version is unreadable. */
        data object Missing : Found

        /** At least [MINIMUM]. */
        data class Supported(val version: String) : Found

        /** Below [MINIMUM]. */
        data class TooOld(val version: String) : Found
    }
}
