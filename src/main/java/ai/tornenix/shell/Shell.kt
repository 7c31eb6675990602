package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Dispatcher
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import tornenix.protocol.DeviceState
import tornenix.protocol.DeviceStateImpressionsMode
import tornenix.protocol.ShellPageAppliedReport
import tornenix.protocol.ShellPageEmergencyReport
import tornenix.protocol.ShellPageHost
import tornenix.protocol.ShellSettingsViewAccess

// The device shell. Everything it does runs on its own single daemon thread, inside `scope`;
// callbacks from the platform answer by launching into that scope.
class Shell(
  private val config: ShellConfig,
  private val platform: Platform,
) {
  private var active: String? = null
  private var blobUrl: String? = null
  private var checking = false
  private var connectedSince: Long? = null
  private var control: Dispatcher? = null
  private var controllerReady = false
  private var describing = 0
  private var device: DeviceInfo? = null
  private var emergency: EmergencySet? = null
  private var emergencyReport: ShellPageEmergencyReport? = null
  private var emergencyWatch: EmergencyWatch? = null
  private var generation = 0
  private var heartbeats: Job? = null
  private var heldBySettings = false
  private var hungNext = false
  private var identifying: Pair<String, Long>? = null
  private var identity: Identity? = null
  private var lastSyncAt: String? = null
  private var latestState: DeviceState? = null
  private var mcpIds = 0
  private var nc: Connection? = null
  private var pageIds = 0L
  private var pageReady = false
  private var pairing: Job? = null
  private var pairingScreen: JsonObject? = null
  private var pending: String? = null
  private var receipts: Dispatcher? = null
  private var refusedSince: Long? = null
  private var renewal: Job? = null
  private var rpc: RpcResponder? = null
  private var rpcStore: RpcStore? = null
  private var sensingMode: DeviceStateImpressionsMode? = null
  private var sensorsPending = false
  private var sensorsPosted = 0L
  private var seq = 0L
  private var settingsAccess: ShellSettingsViewAccess? = null
  private var settingsOpenings = 0L
  private var verifyFailures = 0L
  private var watch: StateWatch? = null
  /**
   * Daemon, so this thread never keeps the process alive on its own. The plain fields and HashMaps
   * here have no locks, so they depend on being touched only from this one thread.
   */
  private val thread: ExecutorCoroutineDispatcher =
    Executors
      .newSingleThreadExecutor { Thread(it, "tornenix-shell").apply { isDaemon = true } }
      .asCoroutineDispatcher()
  /**
   * SupervisorJob means a failure in one launched job goes to the handler without cancelling the
   * other jobs in the scope.
   */
  val scope = CoroutineScope(
    SupervisorJob() + thread + CoroutineExceptionHandler { _, ex -> error(ex.toString()) },
  )
  /**
   * The page key, screen pin, settings events and the fallback error outbox all live under this
   * directory. Configuring an identity dir moves them all there.
   */
  private val dataDir: File = config.identity?.dir?.let { File(it) } ?: platform.dataDir
  private val store: IdentityStore? = config.identity?.let { IdentityStore(File(it.dir), platform.keys) }
  private val contentDir: File = config.contentDir?.let { File(it) } ?: File(dataDir, "content")
  /**
   * If looking up the volume throws, the store gets null instead of the exception.
   */
  private val content = ContentStore(
    contentDir,
    { runCatching { platform.contentVolume(contentDir) }.getOrNull() },
    config.storage?.maxBytes,
  )
  private val trust = config.tls.trustPem()
  private val startedAt = System.currentTimeMillis()
  private var deviceKnown = CompletableDeferred<DeviceInfo>()
  private val latencyMs = AtomicReference<Double?>(null)
  private val measuringLatency = AtomicBoolean(false)
  private val emergencyDisplay = EmergencyDisplay(platform.display, platform::log)
  private val pageKey = PageKey(File(dataDir, "page-key"))
  private val pageWatch = PageWatch(::now, STUCK_MS)
  private val mcpWaiting = HashMap<String, (JsonObject) -> Unit>()
  private val mediaHost = MediaHost(
    platform.media,
    scope,
    { content.blob(it) },
    platform::log,
    { platform.page.post(ShellPageHost(it)) },
  )
  /**
   * Both ports default to 5000 when the sensors or udp config is absent.
   */
  private val udp = UdpControllers(
    config.sensors?.udp?.listen ?: 5000,
    config.sensors?.udp?.controller ?: 5000,
    platform::log,
  )
  /**
   * listOfNotNull drops the serial source when the platform has none. UDP is always included.
   */
  private val controllers = SerialSources(listOfNotNull(platform.serial, udp))
  private val relay = SerialRelay(controllers)
  private val ble = platform.ble?.let { BleRelay(it) }
  // The platform's own outbox when it has one, else one kept under the data directory.
  private val errors = (platform.errors ?: ErrorOutbox(File(dataDir, "errors"), ::now, platform::log)).apply {
    tags = ::errorTags
    onKept = { scope.launch { sendKeptErrors() } }
  }
  private val errorsSending = Mutex()
  private val pageAnswers = HashMap<Long, CompletableDeferred<ShellPageAppliedReport>>()
  private val pageReadyWaiters: MutableList<CompletableDeferred<Unit>> = ArrayList()
  private val pins = ScreenPinStore(File(dataDir, "screen-pin.json"))
  private val settingsEvents = SettingsEventStore(File(dataDir, "settings-events.json"))
  private val settingsSending = Mutex()

  fun start() {
    applyProxy()
    blobUrl = platform.blobs.start { content.blob(it) }
    platform.page.onMessage { m -> scope.launch { onPage(m) } }
    platform.settings?.onMessage { m -> scope.launch { onSettings(m) } }
    platform.sensors?.let { sensors ->
      sensors.onPresence { p -> scope.launch { onPresence(p) } }
      sensors.onChange { scope.launch { onSensors() } }
    }
    controllers.onLine { port, line, at -> scope.launch { onLine(port, line, at) } }
    controllers.onPorts { scope.launch { onPorts() } }
    platform.ble?.let { ble ->
      ble.onAdvert { a -> scope.launch { onAdvert(a) } }
      ble.onState { scope.launch { onBleState() } }
    }
    // These three callbacks run their handlers directly instead of launching into scope, so they
    // run on whatever thread the platform calls from.
    platform.clock.onChange { reason -> onClock(reason) }
    platform.audio.onChange { a -> onAudio(a) }
    platform.display.onChange { d -> onDisplay(d) }
    // The single thread runs queued tasks in order, so begin starts before either loop's first
    // tick.
    scope.launch { begin() }
    if (config.pairs) {
      // Rechecks the identity once a second for as long as the shell runs.
      scope.launch {
        while (isActive) {
          // The delay comes before the check, so the first check happens one second after start,
          // not immediately.
          delay(1000)
          checkIdentity()
        }
      }
    }
    // Looks at the page every five seconds.
    scope.launch {
      while (isActive) {
        // The first page look happens five seconds after start.
        delay(5000)
        watchPage()
      }
    }
  }

  companion object {
    const val AD_REQUEST_TIMEOUT_MS = 2000L
    const val LATENCY_BOUND_MS = 5000L
    const val SENSORS_EVERY_MS = 250L
    const val SHELL = "android"
    const val STUCK_MS = 30000L
    const val WIFI_POLL_MS = 5000L
    val PAGE_READS = listOf(
      "campaigns", "layouts", "dataConditions", "validity", "tableFilters", "ads", "screenPin", "emergency",
    )
    /**
     * "node_" followed by exactly 26 lowercase characters from 0-9 and a-z without i, l, o or u.
     * Upper case is rejected.
     */
    private val NODE_ID = Regex("^node_[0-9a-hjkmnp-tv-z]{26}$")
    /**
     * Exactly 64 lowercase hex digits, which is 256 bits. Upper case or a 0x prefix does not
     * match.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")
  }
}
