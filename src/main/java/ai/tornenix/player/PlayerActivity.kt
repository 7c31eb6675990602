/*
 * Runs one full-screen WebView as the player's whole screen. onCreate checks the installed WebView
 * and its message channel, then starts and binds PlayerService; when the service reports a ready
 * configuration, showPage builds the page, its asset loader and its channel, and hands this
 * activity's window, rotation, media layer and permission prompts to the platform parts. Key and
 * touch dispatch only watch for the settings gestures and ask the service to toggle the menu; the
 * service then opens or closes a second WebView through the SettingsBridge.Host methods. The page
 * can be torn down and rebuilt by dropPage and showPage when its renderer goes, while the service,
 * the bridge, the hint and the menu stay.
 */
package ai.tornenix.player

import ai.tornenix.player.ble.BlePermission
import ai.tornenix.shell.StorageFull

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.util.Locale

/** The page on a sealed screen: one WebView, nothing else of the browser. */
class PlayerActivity : Activity(), SettingsBridge.Host {
    /**
     * Null until showPage runs and again after dropPage, so every use goes through a null check.
     */
    private var web: WebView? = null
    /** The layer beneath the page's WebView that the media is attached to. */
    private var mediaLayer: FrameLayout? = null
    /**
     * The main frame's reply proxy, taken from its latest message on CHANNEL; the bridge's sink
     * posts through it, and it is cleared on a requested reload and on dropPage, so no reply goes
     * to a stale document.
     */
    private var proxy: JavaScriptReplyProxy? = null
    /**
     * Our end of the channel that handOver gives the page; it is closed and nulled when a document
     * starts, when a newer port is handed over and when the page is dropped.
     */
    private var port: WebMessagePortCompat? = null
    /** True while a load the shell asked for is on its way; the bridge
     *  hears it when the page starts loading. */
    private var expectingLoad = false
    /**
     * Assigned first thing in onCreate, before any path that shows a message or a page.
     */
    private lateinit var root: FrameLayout
    /**
     * Whether bindService succeeded, so onDestroy unbinds only a real binding; it stays false when
     * onCreate stops early at a message.
     */
    private var bound = false
    /**
     * Set in onServiceConnected and cleared on disconnect; calls made through service?. before
     * binding do nothing.
     */
    private var service: PlayerService? = null
    /**
     * Non-null exactly while the menu shows; key dispatch, touch dispatch and showSettings all
     * branch on it.
     */
    private var settingsWeb: WebView? = null
    /**
     * Refreshed on each main-frame message from the menu; postSettings has nothing to post through
     * until the menu has spoken once.
     */
    private var settingsProxy: JavaScriptReplyProxy? = null
    private var crashReceiver: BroadcastReceiver? = null
    private var seamReceiver: BroadcastReceiver? = null
    private var provisionReceiver: BroadcastReceiver? = null
    /**
     * At most one hint view at a time; showHint removes the old one before it adds a new one.
     */
    private var hint: TextView? = null
    /**
     * True between onStart and onStop; it is passed on when the service connects later than
     * onStart.
     */
    private var shown = false
    /** The page's unpaired callback from before this activity wrapped it; put back at destroy. */
    private var unpairedBefore: ((Boolean) -> Unit)? = null

    /**
     * Holds the corner-tap count and the state of a long press; the touch dispatch feeds it.
     */
    private val triggers = SettingsTriggers()
    /**
     * Posted HOLD_MS after a press on the unpaired screen; it reports a hold only if triggers
     * still counts the press as held at that moment.
     */
    private val holdCheck = Runnable {
        if (triggers.held(SystemClock.uptimeMillis())) service?.settingsHeld()
    }
    /**
     * Tracks a select key held down, which holdSelect feeds.
     */
    private val select = SelectHold()
    /**
     * Posted HOLD_MS after a first select press; it asks for the menu only if select still counts
     * the key as held.
     */
    private val selectCheck = Runnable {
        if (select.held(SystemClock.uptimeMillis())) service?.settingsTrigger()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The player must keep the display lit without any touch.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)
        // Hides the system bars before anything is drawn; onWindowFocusChanged hides them again.
        immersive()

        Log.i(TAG, "API ${Build.VERSION.SDK_INT}; WebView ${WebViewVersion.describe(this)}")

        // A WebView that is missing or too old ends onCreate at a message screen; the service is
        // then never started, so bound stays false.
        when (val check = WebViewVersion.check(WebViewVersion.installed(this, null))) {
            is WebViewVersion.Found.TooOld -> return message(
                getString(R.string.webview_too_old_title),
                getString(R.string.webview_too_old_detail, check.version, WebViewVersion.MINIMUM),
            )
            WebViewVersion.Found.Missing -> return message(
                getString(R.string.webview_too_old_title),
                getString(R.string.webview_missing_detail, WebViewVersion.MINIMUM),
            )
            is WebViewVersion.Found.Supported -> Unit
        }
        // The page does not run without the message channel.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The installed version is shown in the detail, or "?" when none can be read.
            return message(
                getString(R.string.webview_too_old_title),
                getString(R.string.webview_no_channel_detail, WebViewVersion.installed(this, null) ?: "?"),
            )
        }

        // The service is started as a foreground service before it is bound, so it runs beyond
        // this binding; the binding then delivers it to connection.
        ContextCompat.startForegroundService(this, Intent(this, PlayerService::class.java))
        bound = bindService(
            Intent(this, PlayerService::class.java), connection, Context.BIND_AUTO_CREATE,
        )
    }

    /**
     * Receives the bound service and, once its configuration is ready, wires the page and the
     * platform parts to this activity.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast holds only for the service's in-process local binder.
            val s = (binder as PlayerService.Local).service
            service = s
            // A missing configuration puts a message on the screen instead of the page, with the
            // reason the service gives.
            when (val loaded = s.loaded) {
                is DeviceConfig.Loaded.Missing ->
                    message(
                        getString(R.string.not_configured_title),
                        getString(R.string.not_configured_detail, loaded.reason),
                    )
                is DeviceConfig.Loaded.Ready -> {
                    // The page is built first, so the media part receives the new web when it is
                    // told whether the player is shown.
                    showPage()
                    s.platform?.vendor?.permissionNeeded?.let {
                        // Only a vendor part that names a permission triggers a request; its
                        // answer comes back through onRequestPermissionsResult.
                        requestPermissions(arrayOf(it), REQUEST_VENDOR_PERMISSION)
                    }
                    // The camera is asked for only when the sensors want it.
                    s.platform?.sensors?.let {
                        // The sensors decide when to ask; runOnUiThread puts the request on the
                        // main thread, whichever thread the sensors call from.
                        it.askWith {
                            runOnUiThread {
                                requestPermissions(arrayOf(Manifest.permission.CAMERA),
                                    REQUEST_CAMERA_PERMISSION)
                            }
                        }
                        // onStart may already have run before this connection, so the current
                        // visibility is passed now.
                        it.playerShown(shown)
                    }
                    // web may be null here when showPage returned early.
                    s.platform?.media?.playerShown(web, shown)
                    // Each BLE request asks for every permission in BlePermission.NEEDED at once.
                    s.platform?.ble?.askWith {
                        runOnUiThread {
                            requestPermissions(BlePermission.NEEDED,
                                REQUEST_BLE_PERMISSION)
                        }
                    }
                    // Makes this activity the menu's host; onDestroy detaches it again.
                    s.platform?.settings?.attach(this@PlayerActivity)
                    // The current unpaired state is applied at once; the wrapper then calls the
                    // page's earlier callback before this activity reacts, and that earlier
                    // callback is kept so onDestroy can put it back.
                    s.platform?.page?.let { page ->
                        unpairedChanged(page.unpaired)
                        val existing = page.onUnpaired.also { unpairedBefore = it }
                        page.onUnpaired = {
                            existing(it)
                            unpairedChanged(it)
                        }
                    }
                }
            }
        }
        // Platform calls become no-ops until a new connection arrives.
        override fun onServiceDisconnected(name: ComponentName) { service = null }
    }

    override fun onStart() {
        super.onStart()
        // shown is set before the platform parts hear it, so a connection arriving later sees the
        // same value.
        shown = true
        service?.platform?.sensors?.playerShown(true)
        service?.platform?.media?.playerShown(web, true)
    }
    override fun onStop() {
        // Visibility drops before super.onStop runs.
        shown = false
        service?.platform?.sensors?.playerShown(false)
        service?.platform?.media?.playerShown(web, false)
        super.onStop()
    }
    override fun onResume() {
        super.onResume()
        // Applied on every resume; it counts as not allowed when the service or its settings part
        // is not there yet.
        DeviceOwner.apply(
            this, service?.platform?.settings?.systemSettingsAllowed == true,
        )
        // Retried on each resume, since lock-task mode can end while the activity is away.
        lockTask()
    }

    /** Lock-task mode, when the device allows it and it is not on yet. */
    private fun lockTask() {
        // Both conditions must hold: the device owner allows this package, and no lock task is
        // running.
        if (getSystemService(DevicePolicyManager::class.java).isLockTaskPermitted(packageName) &&
            getSystemService(ActivityManager::class.java).lockTaskModeState ==
            ActivityManager.LOCK_TASK_MODE_NONE
        ) {
            // A failure is only logged; the player keeps running without lock-task mode.
            runCatching { startLockTask() }
                .onFailure { Log.w(TAG, "could not start lock task: ${it.message}") }
        }
    }

    /** The settings keys: the key combination and a held select open the
     *  menu, and while the menu shows, Back belongs to it. Other keys pass
     *  through to the page. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first down of the combination counts, so holding it does not keep toggling the
        // menu; the event still goes on to the rest of the dispatch.
        if (
            event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            SettingsTriggers.isKey(event.keyCode, event.isCtrlPressed,
                event.isShiftPressed, event.isAltPressed)
        ) service?.settingsTrigger()
        // holdSelect decides whether the select event is consumed; when it is not, the event goes
        // on to the Back check and the page.
        if (SettingsTriggers.isSelect(event.keyCode) && holdSelect(event)) return true
        // While the menu shows, Back closes it on release and the page
        // never sees it.
        if (settingsWeb != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // The menu toggles on release, and the down is swallowed as well.
            if (event.action == KeyEvent.ACTION_UP) service?.settingsTrigger()
            return true
        }
        // Any other key goes to the focused view, which is the menu while it shows.
        return super.dispatchKeyEvent(event)
    }

    /**
     * On a first down or on an up, any pending hold check is cancelled; a new check is posted only
     * when the menu is closed. For example, a down at t=0 posts selectCheck for HOLD_MS, and an up
     * before then removes it, so no menu opens. select.key then decides whether the event is
     * consumed.
     */
    private fun holdSelect(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        val up = event.action == KeyEvent.ACTION_UP
        if (down || up) root.removeCallbacks(selectCheck)
        if (down && settingsWeb == null) root.postDelayed(selectCheck, SettingsTriggers.HOLD_MS)
        return select.key(down, up, settingsWeb != null, SystemClock.uptimeMillis())
    }

    /** The gestures beside the page: repeated corner taps open the menu,
     *  and on the unpaired screen a long press does too. Both only
     *  notice; the touches still flow. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // One timestamp serves the tap counter and the press for this event.
        val now = SystemClock.uptimeMillis()
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Density is passed so the corner size is in dp and not pixels.
                val corner = SettingsTriggers.inCorner(
                    ev.x, ev.y, root.width, root.height,
                    resources.displayMetrics.density,
                )
                // tap returns true once enough corner taps have come close enough together.
                if (triggers.tap(corner, now)) service?.settingsTrigger()
                val page = service?.platform?.page
                // The long press counts only on the unpaired screen and only while no menu shows.
                if (page?.unpaired == true && settingsWeb == null) {
                    triggers.press(ev.x, ev.y, now)
                    // Any earlier check is removed first, so only one hold check is ever pending.
                    root.removeCallbacks(holdCheck)
                    root.postDelayed(holdCheck, SettingsTriggers.HOLD_MS)
                }
            }
            // The touch slop in pixels lets triggers judge whether the finger has strayed from the
            // press.
            MotionEvent.ACTION_MOVE ->
                triggers.move(
                    ev.x, ev.y,
                    ViewConfiguration.get(this).scaledTouchSlop.toFloat(),
                )
            // Lifting or cancelling ends the press, and its pending hold check with it.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                triggers.release()
                root.removeCallbacks(holdCheck)
            }
        }
        // The gestures only observe; every touch still reaches the views.
        return super.dispatchTouchEvent(ev)
    }

    // SettingsBridge.Host: the menu is a second WebView over the page.
    override fun showSettings() {
        // Does nothing without a settings part, while a menu already shows, or while the activity
        // is going away.
        val bridge = service?.platform?.settings ?: return
        if (settingsWeb != null || isFinishing || isDestroyed) return
        // Only the bundled settings assets are served to the menu.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/settings/") { asset("settings/$it") }
            .build()
        // A separate WebView with its own client and channel; it shares nothing with the page but
        // the origin.
        val menu = WebView(this).apply {
            setBackgroundColor(SCREEN_GROUND)
            settings.javaScriptEnabled = true
            // Nothing of the document persists.
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Unlike the page, the menu takes key focus, so the remote can move through it.
            isFocusable = true
            isFocusableInTouchMode = true
            webViewClient = object : WebViewClient() {
                // The loader answers requests under ORIGIN/settings/ from the bundled assets.
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest,
                ): WebResourceResponse? = loader.shouldInterceptRequest(request.url)

                // The menu shares the page's renderer: its loss closes the menu as Back does, and
                // the app process is not ended with it.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Returning true tells the WebView the loss was handled, which keeps the app
                    // process alive.
                    service?.settingsTrigger()
                    return true
                }
            }
            // The listener is offered only to documents at ORIGIN.
            WebViewCompat.addWebMessageListener(
                this, SETTINGS_CHANNEL, setOf(ORIGIN),
            ) { _, message, _, isMainFrame, replyProxy ->
                // Only the main frame speaks for the menu.
                if (isMainFrame) {
                    // The latest main-frame proxy is kept, so postSettings reaches the current
                    // menu document.
                    settingsProxy = replyProxy
                    message.data?.let { bridge.receive(it) }
                }
            }
        }
        // Added last, so it lies above the page and the hint.
        root.addView(menu, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // Set before the load, so key dispatch treats the menu as open straight away.
        settingsWeb = menu
        // Focus moves to the menu, so dispatchKeyEvent's super call delivers keys to it.
        menu.requestFocus()
        // The device language picks the menu's copy.
        menu.loadUrl("$ORIGIN/settings/index.html?locale=${Locale.getDefault().toLanguageTag()}")
        Log.i(TAG, "settings opened")
    }

    override fun hideSettings() {
        // Does nothing when no menu shows; the fields are cleared first, so nothing posts to a
        // menu that is being destroyed.
        val menu = settingsWeb ?: return
        settingsWeb = null
        settingsProxy = null
        root.removeView(menu)
        // Destroyed after it leaves the view tree; onDestroy also calls this, so a menu never
        // outlives the activity.
        menu.destroy()
        Log.i(TAG, "settings closed")
    }

    override fun postSettings(json: String) {
        // A message is dropped when the menu has not sent anything yet.
        settingsProxy?.postMessage(json)
    }

    override fun openWifiPanel() {
        // The Wi-Fi panel exists from Android 10; older devices get the settings intent straight
        // away.
        val panel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Settings.Panel.ACTION_WIFI)
        } else {
            DeviceOwner.wifiSettings()
        }
        // When the first intent fails, the plain Wi-Fi settings are tried; only a failure of both
        // is logged, with the first cause.
        runCatching { startActivity(panel) }.onFailure { cause ->
            // The plain Wi-Fi settings, when the panel will not open.
            runCatching { startActivity(DeviceOwner.wifiSettings()) }
                .onFailure { Log.w(TAG, "Wi-Fi settings could not open: ${cause.message}") }
        }
    }

    override fun pickDeployment() {
        // The answer arrives in onActivityResult under PICK_DEPLOYMENT.
        runCatching { startActivityForResult(DeviceOwner.openDeployment(), PICK_DEPLOYMENT) }
            .onFailure { Log.w(TAG, "the file picker could not open: ${it.message}") }
    }

    @Deprecated("Activity's own result path; this activity is not a ComponentActivity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data, a cancelled picker or any other request returns here without
        // reading anything.
        val uri = data?.data ?: return
        if (requestCode != PICK_DEPLOYMENT || resultCode != RESULT_OK) return
        // The picked file is read as text, up to 64 KiB of it.
        val text = runCatching {
            contentResolver.openInputStream(uri)?.use {
                // The loop keeps reading until the end of the stream or a full buffer; a 100 KiB
                // file yields its first 65536 bytes, and a UTF-8 character split at that edge
                // decodes as a replacement character.
                val buffer = ByteArray(64 * 1024)
                var filled = 0
                while (filled < buffer.size) {
                    val read = it.read(buffer, filled, buffer.size - filled)
                    if (read < 0) break
                    filled += read
                }
                String(buffer, 0, filled, Charsets.UTF_8)
            }
        }.getOrNull() ?: return
        Log.i(TAG, "a deployment file was picked on the screen")
        // The text is handed over first, and then the service is told the deployment changed.
        DeviceOwner.picked(this, text)
        service?.deploymentChanged()
    }

    /** Each answer goes to the part of the platform that asked. */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        // Each request code goes to exactly one part, so the other parts never hear of it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_VENDOR_PERMISSION) {
            service?.platform?.vendor?.permissionAnswered()
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            service?.platform?.sensors?.permissionAnswered()
        }
        if (requestCode == REQUEST_BLE_PERMISSION) {
            service?.platform?.ble?.permissionAnswered()
            // BLE permissions can change which foreground service types the service may declare.
            service?.foregroundTypesChanged()
        }
    }

    /**
     * Runs whenever the page's unpaired state changes, and once on connection with the current
     * state.
     */
    private fun unpairedChanged(unpaired: Boolean) {
        showHint(unpaired)
        if (unpaired) {
            // The notification permission is asked for when it is wanted,
            // and only once.
            if (NotificationAsk.wanted(this)) {
                // The ask is recorded before the request goes out, so later unpaired screens do
                // not ask again.
                NotificationAsk.asked(this)
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION,
                )
            }
        }
    }

    /** The unpaired screen's hint: a small line of grey at the bottom. */
    private fun showHint(unpaired: Boolean) {
        // An existing hint is removed before any new one is added, so there is only ever one.
        hint?.let { root.removeView(it) }
        hint = null
        if (!unpaired) {
            // Without a hint the page's bottom margin goes back to zero.
            fitPageAboveHint()
            return
        }
        hint = TextView(this).apply {
            text = getString(R.string.installer_hint)
            // White with an alpha of 160 out of 255, which gives the grey.
            setTextColor(Color.argb(160, 255, 255, 255))
            textSize = 14f
            gravity = Gravity.CENTER
            // A proportion of the screen, not a constant.
            val pad = maxOf(24, resources.displayMetrics.widthPixels / 20)
            // The bottom padding is a twentieth of the height, with a floor of 32: 1080 pixels
            // high gives 54.
            setPadding(pad, 24, pad, maxOf(32, resources.displayMetrics.heightPixels / 20))
            setBackgroundColor(SCREEN_GROUND)
            // The page makes room again whenever the hint's height changes.
            addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (bottom - top != oldBottom - oldTop) fitPageAboveHint()
            }
        }
        // Added with bottom gravity across the full width; showPage re-adds it above a new page.
        root.addView(hint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ))
    }

    /** The page gives the hint its room rather than the hint covering
     *  the page. */
    private fun fitPageAboveHint() {
        // Does nothing without a page, or when the page is not in a FrameLayout.
        val page = web ?: return
        val params = page.layoutParams as? FrameLayout.LayoutParams ?: return
        // A hint 110 pixels tall gives the page a bottom margin of 110; with no hint the margin is
        // 0.
        val inset = hint?.height ?: 0
        // layoutParams are set only on a change, so a layout pass does not keep asking for
        // another.
        if (params.bottomMargin != inset) {
            params.bottomMargin = inset
            page.layoutParams = params
        }
    }

    /**
     * The bars can be swiped into view, so each regained focus hides them again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    /**
     * Every callback that the platform parts hold into this activity is taken back before the page
     * goes, so nothing calls into a destroyed activity.
     */
    override fun onDestroy() {
        // Only receivers that were set are unregistered.
        fun stop(receiver: BroadcastReceiver?) { receiver?.let { unregisterReceiver(it) } }
        stop(crashReceiver)
        stop(seamReceiver)
        stop(provisionReceiver)
        service?.platform?.settings?.attach(null)
        service?.platform?.sensors?.let {
            // A null callback stops the sensors from asking this activity for the camera.
            it.askWith(null)
            it.playerShown(false)
        }
        // The menu goes before the page, since both share the activity's root.
        hideSettings()
        service?.platform?.window?.attach(null)
        service?.platform?.windowScreen?.attach(null)
        service?.platform?.rotation?.attach(null)
        service?.platform?.ble?.askWith(null)
        // The page's earlier callback is put back in place of the wrapper set in
        // onServiceConnected.
        unpairedBefore?.let { service?.platform?.page?.onUnpaired = it }
        // dropPage also detaches the media part and the page bridge.
        dropPage()
        // Unbinding comes last, after every call that goes through the service.
        if (bound) unbindService(connection)
        super.onDestroy()
    }

    private fun immersive() {
        // The content is drawn under where the bars would be, so hiding them leaves no gap.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val bar = WindowInsetsControllerCompat(window, window.decorView)
        bar.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only for a moment.
        bar.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Replaces everything on the screen with the text; the tag lets the view be found.
     */
    private fun message(title: String, detail: String) {
        Log.w(TAG, "$title: $detail")
        root.removeAllViews()
        val text = TextView(this).apply {
            setText(getString(R.string.message, title, detail))
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(96, 96, 96, 96)
            tag = MESSAGE_TAG
        }
        root.addView(text, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun showPage() {
        // Without a platform there is nothing to attach the page to.
        val host = service?.platform ?: return
        val bridge = host.page

        // The whole world the page can reach: its bundled assets, the blobs
        // and the manifests, all under the one asset host.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/page/") { asset("page/$it") }
            .addPathHandler("/blobs/") { path ->
                try {
                    // A blob that is not there gives null, and the loader then gives no response
                    // for it.
                    host.blobs.file(path)?.let { WebResourceResponse("application/octet-stream", null, FileInputStream(it)) }
                } catch (full: StorageFull) {
                    // Out of space is not absence: 507 rather than a 404.
                    WebResourceResponse(
                        "text/plain", "utf-8", 507, "Insufficient Storage",
                        mapOf("access-control-allow-origin" to "*"),
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }
            }
            .addPathHandler("/manifests/") { path ->
                host.manifests.fetch(path)?.let { WebResourceResponse("application/json", "utf-8", it.inputStream()) }
            }
            .build()

        // Transparent, so the media layer beneath shows through the page.
        val page = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Media starts without a tap, since the screen has no user to give one.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The page never takes key focus; it sees keys only through the activity's own
            // dispatch.
            isFocusable = false
            webViewClient = PageClient(loader)
            // The page gives the user no navigation and no dialogs: this is
            // a surface, not a browser.
            webChromeClient = Refusals()
            // Download requests are accepted and ignored.
            setDownloadListener { _, _, _, _, _ -> /* no downloads, ever */ }

            // The page's channel, offered only to ORIGIN; its messages go to the page bridge.
            WebViewCompat.addWebMessageListener(
                this,
                CHANNEL,
                setOf(ORIGIN),
            ) { _, message, _, isMainFrame, replyProxy ->
                // Only the main frame speaks for the page.
                if (isMainFrame) {
                    // The proxy is refreshed on each main-frame message, so replies follow the
                    // newest document.
                    proxy = replyProxy
                    message.data?.let { bridge.receive(it) }
                }
            }
        }
        // A port is handed to the page only when the WebView has every
        // hardening feature; otherwise the page keeps the channel alone.
        val hardened = HARDENING.all(WebViewFeature::isFeatureSupported)
        if (hardened) {
            // The hello script runs in each document at ORIGIN before the page's own script.
            WebViewCompat.addDocumentStartJavaScript(page, HELLO, setOf(ORIGIN))
        } else {
            Log.w(TAG, "this WebView cannot hand the page a port: the page runs Tornenix's apps only")
        }
        // The reload hook clears the proxy and marks the load as requested, so onPageStarted
        // reports it to the bridge as the shell's; the porter is null when ports cannot be handed
        // over.
        bridge.attach(
            PageBridge.Sink { json -> proxy?.postMessage(json) },
            { proxy = null; expectingLoad = true; web?.reload() },
            if (hardened) PageBridge.Porter { portJson -> handOver(portJson) } else null,
            { endRenderer() },
        )
        // Brightness is set on the window's attributes, on the main thread.
        host.window.attach { level ->
            runOnUiThread {
                val attributes = window.attributes
                attributes.screenBrightness = level
                window.attributes = attributes
            }
        }
        // The same rotation in degrees maps to a different orientation on devices that are
        // naturally landscape.
        host.rotation.attach { degrees ->
            runOnUiThread {
                requestedOrientation = WindowRotation.orientationFor(degrees, naturalLandscape())
                Log.i(TAG, "rotation $degrees: requested orientation $requestedOrientation")
            }
        }

        // This also removes a message, the hint and the menu; the hint and menu are added back
        // after the page, so they stack above it.
        root.removeAllViews()
        // The media layer goes in first, so it lies under the page.
        val media = FrameLayout(this)
        root.addView(media, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        root.addView(page, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // The hint and the menu stay above the page.
        hint?.let {
            root.removeView(it)
            root.addView(it)
        }
        settingsWeb?.let {
            root.removeView(it)
            root.addView(it)
        }
        // The media part gets its layer, the page and the current visibility together.
        host.media.attach(media, page, shown)
        host.windowScreen.attach(window)
        mediaLayer = media
        web = page
        // Applies the bottom margin of a hint that is already showing.
        fitPageAboveHint()
        // Marks the first load as one the shell asked for.
        expectingLoad = true
        page.loadUrl("$ORIGIN/page/index.html")
    }

    /** Hands the page a MessagePort for its conversation. Null when there
     *  is no page or no bridge to hand it for. */
    private fun handOver(portJson: String): PageBridge.Sink? {
        // Returns null when there is no page or no page bridge.
        val page = web ?: return null
        val bridge = service?.platform?.page ?: return null
        // Only one port is live at a time; a newer handover closes the older one.
        port?.close()
        val ports = WebViewCompat.createWebMessageChannel(page)
        // The first port stays here for the page's messages; the second is sent to the page.
        val mine = ports[0]
        mine.setWebMessageCallback(object : WebMessagePortCompat.WebMessageCallbackCompat() {
            override fun onMessage(port: WebMessagePortCompat, message: WebMessageCompat?) {
                message?.data?.let { bridge.receivePort(it) }
            }
        })
        port = mine
        // The port travels with the JSON to the main frame, and only to a document at ORIGIN.
        WebViewCompat.postWebMessage(
            page,
            WebMessageCompat(portJson, arrayOf(ports[1])),
            Uri.parse(ORIGIN),
        )
        // The sink writes only while this port is still current, so after a newer handover or a
        // new document its messages are dropped.
        return PageBridge.Sink { json -> if (port === mine) mine.postMessage(WebMessageCompat(json)) }
    }

    /** End the page's renderer now, and keep the page: the page gets a
        new renderer. */
    fun endRenderer() {
        // Does nothing without a page.
        val dying = web ?: return
        Log.w(TAG, "ending the page's renderer: it stopped saying it is alive")
        // When terminate succeeds, the resulting onRenderProcessGone rebuilds the page; when it
        // cannot be asked or does not succeed, the page is dropped and rebuilt here.
        val retiring = WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE) &&
            WebViewCompat.getWebViewRenderProcess(dying)?.terminate() == true
        // A renderer that will not end is left behind with a new page.
        if (!retiring) {
            dropPage(crashed = true)
            // No new page is built while the activity is finishing or destroyed.
            if (!isFinishing && !isDestroyed) showPage()
        }
    }

    /** Drops the page from sight; the bridge hears whether its renderer
     *  crashed. */
    private fun dropPage(crashed: Boolean = false) {
        // Does nothing when no page exists; the fields are cleared first, so nothing reaches the
        // WebView while it is being destroyed.
        val page = web ?: return
        web = null
        proxy = null
        // The port closes before the bridge is told, so the bridge's sink cannot write through it.
        port?.close()
        port = null
        service?.platform?.media?.detach()
        // The bridge hears whether the page was lost to its renderer or simply closed.
        service?.platform?.page?.detach(crashed)
        root.removeView(page)
        // The media layer goes with the page; showPage makes a new one.
        mediaLayer?.let(root::removeView)
        mediaLayer = null
        // Destroyed only after it leaves the view tree.
        page.destroy()
    }

    /** A bundled asset, or nothing when it cannot be opened. */
    private fun asset(path: String): WebResourceResponse? =
        runCatching { WebResourceResponse(mimeOf(path), "utf-8", assets.open(path)) }.getOrNull()

    /** Whether the display's natural orientation is landscape. */
    private fun naturalLandscape(): Boolean {
        // Landscape at rotation 90 means the display is naturally portrait; landscape at rotation
        // 0 means it is naturally landscape.
        val rotation = windowManager.defaultDisplay.rotation
        val turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        return (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) != turned
    }

    companion object {
        private const val TAG = "TornenixShell"
        const val CHANNEL = "tornenix"
        const val SETTINGS_CHANNEL = "tornenixSettings"
        /**
         * The default host that WebViewAssetLoader serves on; both WebViews and both channels use
         * it.
         */
        const val ORIGIN = "https://appassets.androidplatform.net"
        const val ACTION_CRASH_RENDERER = "ai.tornenix.player.CRASH_RENDERER"
        const val ACTION_PAGE_FAULT = "ai.tornenix.player.PAGE_FAULT"
        const val ACTION_PROVISION = "ai.tornenix.player.PROVISION"
        const val ACTION_THROW = "ai.tornenix.player.THROW"
        const val ACTION_MEDIA_TRACKS = "ai.tornenix.player.MEDIA_TRACKS"
        const val ACTION_BLE_ADVERT = "ai.tornenix.player.BLE_ADVERT"
        const val EXTRA_ADVERT = "tornenix.advert"
        const val ACTION_CAPTURE_FRAMES = "ai.tornenix.player.CAPTURE_FRAMES"
        const val FRAME_CAPTURE_FILE = "frame-capture.jsonl"
        const val EXTRA_WEBVIEW_VERSION = "tornenix.webViewVersion"
        const val EXTRA_DURATION_MS = "tornenix.durationMs"
        const val EXTRA_COUNT_EACH_FRAME = "tornenix.countEachFrame"
        const val EXTRA_TRACKS = "tornenix.tracks"
        const val EXTRA_DECODERS = "tornenix.decoders"
        const val EXTRA_TURN = "tornenix.turn"
        const val ACTION_LIMIT_DECODERS = "ai.tornenix.player.LIMIT_DECODERS"
        const val ACTION_SENSING_CHECK = "ai.tornenix.player.SENSING_CHECK"
        const val MESSAGE_TAG = "tornenix.message"
        /** The features a port needs; without them the page runs on the
         *  channel alone. */
        val HARDENING = listOf(
            WebViewFeature.DOCUMENT_START_SCRIPT,
            WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL,
            WebViewFeature.POST_WEB_MESSAGE,
            WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE,
            WebViewFeature.WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK,
            WebViewFeature.WEB_MESSAGE_PORT_CLOSE,
        )
        /** The ground the hint and the settings menu share. */
        const val SCREEN_GROUND: Int = 0xFF0D1218.toInt()
        /**
         * Distinct codes let onRequestPermissionsResult send each answer to the part that asked.
         */
        private const val REQUEST_VENDOR_PERMISSION = 96
        private const val REQUEST_BLE_PERMISSION = 144
        private const val REQUEST_NOTIFICATION_PERMISSION = 162
        private const val REQUEST_CAMERA_PERMISSION = 105
        /** The file picker's request code. */
        private const val PICK_DEPLOYMENT = 40
        /** Runs before the page's own script: the page says hello, once,
         *  when the channel exists. */
        const val HELLO = "(() => {\n  let asked = false;\n  Object.defineProperty(window, \"tornenixShell\", { value: Object.freeze({ hello() {\n    if (asked || !window.tornenix) return;\n    asked = true;\n    window.tornenix.postMessage(JSON.stringify({ type: \"page.hello\" }));\n  } }) });\n})();"

        /** The MIME type an asset is served with, by its extension. */
        fun mimeOf(path: String): String =
            when (path.substringAfterLast('.', "").lowercase()) {
                "html" -> "text/html"
                "js", "mjs" -> "text/javascript"
                "map" -> "application/json"
                "css" -> "text/css"
                "json" -> "application/json"
                "png" -> "image/png"
                "svg" -> "image/svg+xml"
                "woff2" -> "font/woff2"
                else -> "application/octet-stream"
            }
    }

    /** The page gets no dialogs, no permissions, no custom views, no new
     *  windows and no file choosers. */
    private inner class Refusals : WebChromeClient() {
        /**
         * Cancelling the result and returning true ends the dialog without showing it.
         */
        override fun onJsAlert(
            v: WebView?, u: String?, m: String?, r: JsResult,
        ): Boolean = r.cancel().let { true }

        override fun onJsConfirm(
            v: WebView?, u: String?, m: String?, r: JsResult,
        ): Boolean = r.cancel().let { true }

        override fun onJsPrompt(
            v: WebView?, u: String?, m: String?, d: String?,
            r: JsPromptResult,
        ): Boolean = r.cancel().let { true }

        /**
         * Confirming lets the document leave without a prompt.
         */
        override fun onJsBeforeUnload(
            v: WebView?, u: String?, m: String?, r: JsResult,
        ): Boolean = r.confirm().let { true }

        /**
         * Every web permission the page asks for is refused.
         */
        override fun onPermissionRequest(req: PermissionRequest) {
            req.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissions.Callback,
        ) {
            // Not allowed, and the refusal is not retained.
            callback.invoke(origin, false, false)
        }

        override fun onShowCustomView(
            view: View?, callback: CustomViewCallback?,
        ) {
            // No surfaces to raise: the page's own fullscreen request
            // is answered by hiding it at once.
            callback?.onCustomViewHidden()
        }

        /**
         * False: no new window is created.
         */
        override fun onCreateWindow(
            view: WebView?, isDialog: Boolean, isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean = false

        /**
         * False: no chooser is shown and the callback is never used.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean = false
    }

    /** The page never navigates anywhere; it is served from this origin's
     *  assets alone. */
    private inner class PageClient(private val loader: WebViewAssetLoader) : WebViewClient() {
        /**
         * Every request the page makes goes to the asset loader first.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            loader.shouldInterceptRequest(request.url)

        /**
         * Returning true cancels every navigation the page starts itself; loadUrl from the
         * activity does not come through here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Runs for every document, whether the shell asked for it or not.
            Log.i(TAG, "the page loads")
            // A new document cannot hold the old document's port.
            port?.close()
            // A port handed to the previous document is closed here.
            port = null
            // The bridge hears whether the shell asked for this load.
            val requested = expectingLoad
            // Cleared, so a later navigation counts as not requested unless the shell asks again.
            expectingLoad = false
            service?.platform?.page?.loading(requested)
        }

        override fun onRenderProcessGone(
            view: WebView, detail: RenderProcessGoneDetail,
        ): Boolean {
            // The renderer ended, by a crash or by endRenderer's terminate.
            Log.w(TAG, "the page's renderer went (crashed: ${detail.didCrash()}); starting a new page")
            // The old page is dropped with crashed set, and a new one is built in its place.
            dropPage(crashed = true)
            if (!isFinishing && !isDestroyed) showPage()
            // True tells the WebView the loss was handled, so the app process is not ended with
            // the renderer.
            return true
        }
    }
}
