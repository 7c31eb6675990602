package ai.tornenix.player.ble

import ai.tornenix.shell.Advert
import ai.tornenix.shell.BleFilter
import ai.tornenix.shell.BleScanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import tornenix.protocol.PlayerApiHostBleStateState

/**
 * The real-device BLE scanner: it scans with Android's scanner for the filters
 * the app asks for, and reports the scanner's state and every advert it hears
 * to its listeners.
 *
 * The scan is stopped and started whole whenever the wanted filters change,
 * with starts kept at least [MIN_START_GAP_MS] apart. A scan that fails is
 * tried again after [RETRY_MS]. A missing permission is asked for once,
 * through [askWith], when a scan is wanted.
 */
class AndroidBleScanner(
    private val context: Context,
    private val permission: BlePermission,
    private val log: (String) -> Unit,
) : BleScanner {

    // What the scanner is doing: the filter it was last given, and the specs
    // the running scan was started with.
    @Volatile private var filter: BleFilter? = null
    /**
     * Only touched on the main looper. Null means no scan is running; otherwise the specs the
     * system accepted in the last start.
     */
    private var running: List<FilterSpec>? = null

    /** The system refusing the scan. A reason the owner can read, or null. */
    @Volatile private var failure: String? = null

    private val adapter: BluetoothAdapter? =
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            context.getSystemService(BluetoothManager::class.java)?.adapter else null

    // Scanner callbacks and calls from other threads are moved onto the main
    // looper, so changes to the scan never run at the same time.
    private val handler = Handler(Looper.getMainLooper())

    // Listeners for state changes and for heard adverts.
    private val stateListeners = CopyOnWriteArrayList<() -> Unit>()
    private val advertListeners = CopyOnWriteArrayList<(Advert) -> Unit>()
    /**
     * The last state handed out; listeners are called only when state() differs from it, and read
     * the new state themselves.
     */
    private var said: Pair<PlayerApiHostBleStateState, String?>? = null

    /**
     * The first match wins, so a missing permission is reported even while Bluetooth is also off.
     */
    override fun state(): Pair<PlayerApiHostBleStateState, String?> = when {
        adapter == null -> PlayerApiHostBleStateState.Missing to "This box has no Bluetooth."
        !permission.held() ->
            PlayerApiHostBleStateState.Refused to "Nearby devices and location are not allowed for the player."
        !adapter.isEnabled -> PlayerApiHostBleStateState.Off to "Bluetooth is off."
        // Location is read fresh on every call.
        !locationOn() ->
            PlayerApiHostBleStateState.Off to "Location is off: Android gives no Bluetooth scan results without it."
        failure != null -> PlayerApiHostBleStateState.Failed to failure
        filter == null -> PlayerApiHostBleStateState.Idle to null
        else -> PlayerApiHostBleStateState.Scanning to null
    }

    override fun onState(listener: () -> Unit) {
        stateListeners.add(listener)
    }

    override fun onAdvert(listener: (Advert) -> Unit) {
        advertListeners.add(listener)
    }

    override fun scan(filter: BleFilter?) {
        this.filter = filter
        handler.post { reconcile() }
    }

    /** How the scanner asks the owner for a missing permission; null when there is no way to ask. */
    private var ask: (() -> Unit)? = null

    /** Whether the ask has been made; cleared when the ask is taken away. */
    private var asked = false

    /**
     * Hand the scanner its way to ask for the permission, or take it away with
     * null. Returns whether the change could be posted to the main looper.
     */
    fun askWith(ask: (() -> Unit)?): Boolean =
        handler.post {
            this.ask = ask
            // Taking the ask away lets a later one ask again.
            if (ask == null) asked = false
            reconcile()
        }

    /**
     * The permission has been answered somewhere the scanner did not ask for
     * it: the scan is checked again at once.
     */
    fun permissionAnswered(): Boolean = handler.post { reconcile() }

    /**
     * Hand an advert to the listeners as if it had been heard, while a scan is
     * wanted.
     */
    fun testAdvert(advert: Advert) {
        // Runs on the caller's thread and skips the heard log.
        if (filter != null) for (l in advertListeners) l(advert)
    }

    fun close() {
        handler.post {
            // A start waiting out the gap or a failure's retry would scan again after the close.
            handler.removeCallbacksAndMessages(null)
            stop()
            // unregisterReceiver throws when the receiver is not registered, as on a second close.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // --- holding the air for what was asked ---

    private val applyLater = Runnable { reconcile() }

    /** When the running scan started, in elapsed realtime. Set a full gap back
     *  before any scan, so the first start need not wait. */
    private var startedAt = -MIN_START_GAP_MS

    private fun reconcile() {
        // Drops a pending gap wait, so at most one is queued.
        handler.removeCallbacks(applyLater)

        // A wanted scan without the permission, which cannot be granted without
        // asking, asks once.
        val filter = filter
        // grantAsOwner is tried on every pass while the permission is missing; the ask happens
        // only once until askWith(null) clears it.
        if (filter != null && !permission.held() && !permission.grantAsOwner() && !asked)
            ask?.let { asked = true; it() }

        // While a failure stands, the wanted specs are null, so the scan is stopped until the
        // retry.
        val scanning = if (filter != null && adapter?.isEnabled == true && permission.held() && failure == null)
            ScanFilters.of(filter) else null

        // The scan is restarted only when the wanted specs differ from the running ones.
        if (scanning != running) {
            // With startedAt 10_000 and now 12_000, wait is 10_000 + 6_500 - 12_000 = 4_500 ms.
            // Only starts wait; a stop goes ahead at once.
            val wait = startedAt + MIN_START_GAP_MS - SystemClock.elapsedRealtime()
            if (scanning != null && wait > 0) {
                // Too soon after the last start: try again once the gap is over.
                handler.postDelayed(applyLater, wait)
            } else {
                stop()
                if (scanning != null) start(scanning)
            }
        }
        // Called even without a restart, since the filter, permission or failure may have changed
        // the state.
        changed()
    }

    private fun start(specs: List<FilterSpec>) {
        val scanner = adapter?.bluetoothLeScanner ?: return
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .build()
        // Building the filters is inside too, so bad hex or a bad service UUID becomes a failure
        // with a retry, not a crash.
        val started = runCatching {
            scanner.startScan(specs.map { scanFilter(it) }, settings, callback)
        }
        if (started.isSuccess) {
            running = specs
            startedAt = SystemClock.elapsedRealtime()
            log("bluetooth: scanning with ${specs.size} filter${if (specs.size == 1) "" else "s"}")
        }
        started.exceptionOrNull()?.let { fail("The scan could not start: ${it.message}") }
    }

    private fun stop() {
        // Nothing to stop when no scan was accepted.
        if (running == null) return
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
        running = null
        log("bluetooth: scan stopped")
    }

    /**
     * Records why the scan failed, and clears it to try again after
     * [RETRY_MS].
     */
    private fun fail(problem: String) {
        failure = problem
        log("bluetooth: $problem; trying again in a minute")
        changed()
        handler.postDelayed({ failure = null; reconcile() }, RETRY_MS)
    }

    private fun changed() {
        val now = state()
        if (now != said) {
            said = now
            for (l in stateListeners) l()
        }
    }

    /**
     * Whether location is on. Taken as on when it cannot be read.
     */
    private fun locationOn(): Boolean = try {
        val manager = context.getSystemService(LocationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    } catch (e: Throwable) { true }

    // --- hearing what comes off the air ---
    //
    // Nothing is judged here: every advert goes up to the listeners.

    private val heardLog = HeardLog()

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = heard(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::heard)
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                // Cleared first, so after the retry the same specs count as not running and are
                // started again.
                running = null // the scan is gone: [reconcile] starts the want again
                fail("The scan failed (Android's error $errorCode).")
            }
        }
    }

    private fun heard(r: ScanResult) {
        // Results without a scan record are dropped.
        val scan = r.scanRecord ?: return
        // Addresses are upper case and service UUIDs lower case, so listeners can compare the text
        // as it stands. Time: with the wall clock at 1_000_000 ms and the result 250_000_000 ns
        // old, time is 999_750.
        val advert = Advert(
            address = r.device.address.uppercase(),
            rssi = r.rssi,
            // The radio's timestamp, turned into wall-clock time.
            atMs = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - r.timestampNanos) / 1_000_000,
            manufacturer = scan.manufacturerSpecificData?.let { sparse ->
                (0 until sparse.size()).map { sparse.keyAt(it) to sparse.valueAt(it) }
            }.orEmpty(),
            service = scan.serviceData?.map { (id, data) ->
                id.uuid.toString().lowercase() to data
            }.orEmpty(),
        )
        // Logged only when the heard log gives a line.
        heardLog.line(advert)?.let(log)
        for (l in advertListeners) l(advert)
    }

    /** Checks the scan again when Bluetooth or location is switched. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            handler.post {
                // Bluetooth gone off means the scan is gone, and [reconcile]
                // puts it back when it comes on again.
                if (adapter?.isEnabled != true) running = null
                reconcile() // location is read from the system now, not trusted from here
            }
        }
    }

    companion object {
        /** The least time between two scan starts. */
        const val MIN_START_GAP_MS = 6_500L

        /** How long after a failure the scan is tried again. */
        const val RETRY_MS = 60_000L

        // Hex text to bytes, two digits a byte.
        private fun bytes(hex: String): ByteArray =
            ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /**
         * Null data gives empty bytes and a null mask no mask; odd hex drops its last digit, as "abc"
         * gives one byte.
         */
        fun scanFilter(s: FilterSpec): ScanFilter {
            val builder = ScanFilter.Builder()
            s.address?.let { builder.setDeviceAddress(it) }
            s.company?.let { company ->
                builder.setManufacturerData(company, bytes(s.data ?: ""), s.mask?.let(::bytes))
            }
            s.service?.let { service ->
                val serviceData = s.serviceData
                if (serviceData != null)
                    builder.setServiceData(ParcelUuid(UUID.fromString(service)), bytes(serviceData),
                        s.serviceMask?.let(::bytes))
                else builder.setServiceUuid(ParcelUuid(UUID.fromString(service)))
            }
            return builder.build()
        }
    }

    /**
     * Kept below the receiver's declaration: property initialisers run in order, and the receiver
     * would still be null above it.
     */
    init {
        ContextCompat.registerReceiver(context, receiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            // Location is part of the state, so its switch is watched too.
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
