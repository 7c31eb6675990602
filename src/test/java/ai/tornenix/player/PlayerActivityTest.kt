/*
 * Launches PlayerActivity under Robolectric with no WebView, an old one, and a recent one. Each
 * time it reads the message shown in place of the player, and checks that the player service was
 * not started.
 */
package ai.tornenix.player

import android.content.pm.PackageInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher start: without a WebView that has the message channel, a message instead of the player. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private fun shown(): String {
        // setup runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // The message view is found by its tag, not by an id.
        val text = activity.window.decorView.findViewWithTag<TextView>(PlayerActivity.MESSAGE_TAG)
        // The service is neither started nor bound.
        assertNull(shadowOf(activity).nextStartedService)
        return text.text.toString()
    }

    /**
     * Registers a package record under the WebView package name carrying only the given version
     * string.
     */
    private fun webView(version: String) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = version
        })
    }

    @Test
    fun noWebView() {
        assertEquals(
            "Android System WebView needs an update\n\n" +
                "No WebView was found on this device; the player needs Android System WebView 94 or later.",
            shown(),
        )
    }

    @Test
    fun webViewTooOld() {
        // Version 90 is below the required 94.
        webView("90.0.4430.91")
        assertEquals(
            "Android System WebView needs an update\n\n" +
                "The installed WebView is version 90.0.4430.91; the player needs version 94 or later.",
            shown(),
        )
    }

    /** Robolectric's WebView reports no features, so a recent version still lacks the channel. */
    @Test
    fun webViewWithoutChannel() {
        webView("120.0.6099.230")
        assertEquals(
            "Android System WebView needs an update\n\n" +
                "The installed WebView (version 120.0.6099.230) lacks the message channel the player needs.",
            shown(),
        )
    }
}
