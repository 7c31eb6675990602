package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToLong
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import tornenix.protocol.AdRequest
import tornenix.protocol.DeploymentFileNetworkProxy
import tornenix.protocol.DeviceTypeCatalog
import tornenix.protocol.DeviceJobEventErrorCode
import tornenix.protocol.DeviceSettingsEvent
import tornenix.protocol.DeviceSettingsEventAction
import tornenix.protocol.DeviceSettingsEventKind
import tornenix.protocol.DeviceSettingsEventSetting
import tornenix.protocol.DeviceState
import tornenix.protocol.DeviceStateImpressionsMode
import tornenix.protocol.PlayReceipt
import tornenix.protocol.PlayerApiCommonConnection
import tornenix.protocol.PlayerApiCommonDisplay
import tornenix.protocol.PlayerApiCommonDisplayPower
import tornenix.protocol.PlayerApiHost
import tornenix.protocol.PlayerApiHostAdRequest
import tornenix.protocol.PlayerApiHostBleWatch
import tornenix.protocol.PlayerApiHostConnection
import tornenix.protocol.PlayerApiHostDescribe
import tornenix.protocol.PlayerApiHostGetAudio
import tornenix.protocol.PlayerApiHostGetDisplay
import tornenix.protocol.PlayerApiHostMcp
import tornenix.protocol.PlayerApiHostMcpReply
import tornenix.protocol.PlayerApiHostReady
import tornenix.protocol.PlayerApiHostReply
import tornenix.protocol.PlayerApiHostReplyError
import tornenix.protocol.PlayerApiHostReplyErrorCode
import tornenix.protocol.PlayerApiHostSensing
import tornenix.protocol.PlayerApiHostSensingMode
import tornenix.protocol.PlayerApiHostSensingSourceState
import tornenix.protocol.PlayerApiHostSensors
import tornenix.protocol.PlayerApiHostSerialPorts
import tornenix.protocol.PlayerApiHostSerialWrite
import tornenix.protocol.PlayerApiHostSetAudio
import tornenix.protocol.PlayerApiHostSetDisplay
import tornenix.protocol.PlayerApiHostSetDisplayPower
import tornenix.protocol.PlayerApiHostTime
import tornenix.protocol.ProtocolJson
import tornenix.protocol.RpcDeviceDescribeResultHardware
import tornenix.protocol.RpcDeviceRecordParams
import tornenix.protocol.RpcDeviceRecordParamsResolution
import tornenix.protocol.RpcDeviceScreenshotParams
import tornenix.protocol.RpcDeviceScreenshotParamsFormat
import tornenix.protocol.RpcSensorsRecentResult
import tornenix.protocol.RpcSensorsRecentResultBeacon
import tornenix.protocol.SensorMapControllerTransport
import tornenix.protocol.ShellPage
import tornenix.protocol.ShellPageAlive
import tornenix.protocol.ShellPageApplied
import tornenix.protocol.ShellPageAppliedReport
import tornenix.protocol.ShellPageAppliedReportStatus
import tornenix.protocol.ShellPageConfig
import tornenix.protocol.ShellPageEmergencyReport
import tornenix.protocol.ShellPageErrorReport
import tornenix.protocol.ShellPageFrame
import tornenix.protocol.ShellPageFramed
import tornenix.protocol.ShellPageHello
import tornenix.protocol.ShellPageHost
import tornenix.protocol.ShellPageIdentified
import tornenix.protocol.ShellPageIdentify
import tornenix.protocol.ShellPageKeep
import tornenix.protocol.ShellPagePairing
import tornenix.protocol.ShellPagePairingRequest
import tornenix.protocol.ShellPagePairingScreen
import tornenix.protocol.ShellPagePlays
import tornenix.protocol.ShellPagePort
import tornenix.protocol.ShellPagePrepare
import tornenix.protocol.ShellPageReady
import tornenix.protocol.ShellPageReceipt
import tornenix.protocol.ShellPageReply
import tornenix.protocol.ShellPageSaved
import tornenix.protocol.ShellPageState
import tornenix.protocol.ShellPageSync
import tornenix.protocol.ShellPageSynced
import tornenix.protocol.ShellSettings
import tornenix.protocol.ShellSettingsAction
import tornenix.protocol.ShellSettingsActionAction
import tornenix.protocol.ShellSettingsClose
import tornenix.protocol.ShellSettingsNetworks
import tornenix.protocol.ShellSettingsNotice
import tornenix.protocol.ShellSettingsProxy
import tornenix.protocol.ShellSettingsReady
import tornenix.protocol.ShellSettingsRefused
import tornenix.protocol.ShellSettingsResult
import tornenix.protocol.ShellSettingsResultAction
import tornenix.protocol.ShellSettingsSecurity
import tornenix.protocol.ShellSettingsSensingSource
import tornenix.protocol.ShellSettingsSensingSourceState
import tornenix.protocol.ShellSettingsSensors
import tornenix.protocol.ShellSettingsSet
import tornenix.protocol.ShellSettingsShow
import tornenix.protocol.ShellSettingsUnlock
import tornenix.protocol.ShellSettingsUnlocked
import tornenix.protocol.ShellSettingsView
import tornenix.protocol.ShellSettingsViewAccess
import tornenix.protocol.ShellSettingsViewCan
import tornenix.protocol.ShellSettingsViewConnection
import tornenix.protocol.ShellSettingsViewConnectionKeyStore
import tornenix.protocol.ShellSettingsViewContent
import tornenix.protocol.ShellSettingsViewDisplay
import tornenix.protocol.ShellSettingsViewNetwork
import tornenix.protocol.ShellSettingsViewNetworkType
import tornenix.protocol.ShellSettingsViewScreen
import tornenix.protocol.ShellSettingsViewScreenManagement
import tornenix.protocol.ShellSettingsViewSensing
import tornenix.protocol.ShellSettingsViewSensingMode
import tornenix.protocol.ShellSettingsViewVersions
import tornenix.protocol.ShellSettingsWifiJoin
import tornenix.protocol.ShellSettingsWifiScan
import tornenix.protocol.TelemetryHeartbeat
import tornenix.protocol.TelemetryHeartbeatBattery
import tornenix.protocol.TelemetryHeartbeatDisplay
import tornenix.protocol.TelemetryHeartbeatDisplayPower
import tornenix.protocol.TelemetryHeartbeatEmergency
import tornenix.protocol.TelemetryHeartbeatManifest
import tornenix.protocol.TelemetryHeartbeatNetwork
import tornenix.protocol.TelemetryHeartbeatNetworkType
import tornenix.protocol.TelemetryHeartbeatPlayer
import tornenix.protocol.TelemetryHeartbeatPlayerManagement
import tornenix.protocol.TelemetryHeartbeatPlayerShell
import tornenix.protocol.TelemetryHeartbeatStorage
import tornenix.protocol.TelemetryPlayBatch

// The device shell. Everything it does runs on its own single daemon thread, inside `scope`;
// callbacks from the platform answer by launching into that scope.
/**
 * The Android shell core: serves the page, keeps its content and reports errors and plays over
 * the mesh. It hosts the page, answers the page's host calls and relays control requests from
 * NATS to the page's MCP, whose player it drives.
 *
 * Holds the settings overlay's access level and opening count; opening, closing and settings
 * messages all check both.
 *
 * Holds the broker connection and manifest state, reports settings events over NATS and
 * publishes telemetry heartbeats with a measured round-trip latency.
 */
class Shell(
  private val config: ShellConfig,
  internal val platform: Platform,
) {
  /** The manifest hash currently on screen. */
  private var active: String? = null
  private var blobUrl: String? = null
  /** True while checkIdentity() runs, so it is not started twice. */
  private var checking = false
  private var connectedSince: Long? = null
  private var control: Dispatcher? = null
  private var controllerReady = false
  private var describing = 0
  /** The device, once one has joined. */
  private var device: DeviceInfo? = null
  private var emergency: EmergencySet? = null
  private var emergencyReport: ShellPageEmergencyReport? = null
  private var emergencyWatch: EmergencyWatch? = null
  internal var generation = 0
  private var heartbeats: Job? = null
  // Whether settings paused the player, so that releasePlayer resumes
  // only what it paused.
  private var heldBySettings = false
  /** Set when the last page was ended as hung; sent with the next port grant. */
  private var hungNext = false
  // The running identify: the name shown and the moment it ends.
  private var identifying: Pair<String, Long>? = null
  private var identity: Identity? = null
  private var lastSyncAt: String? = null
  private var latestState: DeviceState? = null
  private var mcpIds = 0
  /** The NATS connection, if one is open. */
  private var nc: Connection? = null
  private var pageIds = 0L
  private var pageReady = false
  /** The pairing coroutine, if one is running. */
  private var pairing: Job? = null
  /** The pairing screen's last input. */
  private var pairingScreen: JsonObject? = null
  private var pending: String? = null
  private var receipts: Dispatcher? = null
  /** When the hub's refusal was first seen, or null while it was still allowing. */
  private var refusedSince: Long? = null
  private var renewal: Job? = null
  /**
   * Both stay null until rpcFor is first called.
   */
  private var rpc: RpcResponder? = null
  private var rpcStore: RpcStore? = null
  private var sensingMode: DeviceStateImpressionsMode? = null
  private var sensorsPending = false
  private var sensorsPosted = 0L
  private var seq = 0L
  /**
   * Access level of the open settings overlay; null while it is closed.
   */
  private var settingsAccess: ShellSettingsViewAccess? = null
  /**
   * Bumps every time the settings activity opens. PIN guesses remember which opening
   * they came from so a late answer does not act on a later opening.
   */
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
    SupervisorJob() + thread + ShellErrorHandler(this),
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
  internal val content = ContentStore(
    contentDir,
    { runCatching { platform.contentVolume(contentDir) }.getOrNull() },
    config.storage?.maxBytes,
  )
  private val trust = config.tls.trustPem()
  private val startedAt = System.currentTimeMillis()
  private var deviceKnown = CompletableDeferred<DeviceInfo>()
  private val latencyMs = AtomicReference<Double?>(null)
  private val measuringLatency = AtomicBoolean(false)
  private val emergencyDisplay = EmergencyDisplay(platform.display, EmergencyDisplayLogger(platform))
  private val pageKey = PageKey(File(dataDir, "page-key"))
  private val pageWatch = PageWatch(ShellPageWatchNow(this), STUCK_MS)
  // The page's player is driven by MCP tool calls; replies are matched
  // by request id.
  /** Replies waiting for the page's answer to a control request, by its `ctl-` id. */
  private val mcpWaiting = HashMap<String, (JsonObject) -> Unit>()
  // Media capture for the page; cleared when the page is reloaded.
  private val mediaHost = MediaHost(
    platform.media,
    scope,
    { content.blob(it) },
    ShellMediaHostLog(platform),
    { platform.page.post(ShellPageHost(it)) },
  )
  // The UDP sensor-map controllers, configured from each state push.
  /**
   * Both ports default to 5000 when the sensors or udp config is absent.
   */
  private val udp = UdpControllers(
    config.sensors?.udp?.listen ?: 5000,
    config.sensors?.udp?.controller ?: 5000,
    UdpLog(platform),
  )
  /**
   * listOfNotNull drops the serial source when the platform has none. UDP is always included.
   */
  private val controllers = SerialSources(listOfNotNull(platform.serial, udp))
  // The serial controllers' relay: line writes, the controller list and the recent readings.
  internal val relay = SerialRelay(controllers)
  /** BLE advertisement relay; null where this device has none. */
  internal val ble = platform.ble?.let { BleRelay(it) }
  // The platform's own outbox when it has one, else one kept under the data directory.
  private val errors = (platform.errors ?: ErrorOutbox(File(dataDir, "errors"), ErrorTagsSource(this), ErrorsLogger(platform))).apply {
    tags = ErrorTagsSource(this@Shell)
    onKept = { scope.launch(block = SendErrorsTask(this@Shell)) }
  }
  private val errorsSending = Mutex()
  /** Callers waiting on the page's answer, by request id. */
  private val pageAnswers = HashMap<Long, CompletableDeferred<ShellPageAppliedReport?>>()
  private val pageReadyWaiters: MutableList<CompletableDeferred<Unit>> = ArrayList()
  // The status scene's pin store: the pin is kept by the shell, not handed to the page.
  private val pins = ScreenPinStore(File(dataDir, "screen-pin.json"))
  private val settingsEvents = SettingsEventStore(File(dataDir, "settings-events.json"))
  /**
   * This lock serialises flushes, so the launches from repeated reports never send at the same
   * time.
   */
  private val settingsSending = Mutex()

  fun start() {
    applyProxy()
    blobUrl = platform.blobs.start { content.blob(it) }
    platform.page.onMessage { m -> scope.launch { pageMessage(m) } }
    platform.settings?.onMessage { m -> scope.launch { settingsMessage(m) } }
    platform.sensors?.let { sensors ->
      sensors.onPresence { p -> scope.launch { presenceChanged(p) } }
      sensors.onChange { scope.launch { sensingChanged() } }
    }
    controllers.onLine { port, line, at -> scope.launch { serialLineHeard(port, line, at) } }
    controllers.onPorts { scope.launch { serialPortsChanged() } }
    platform.ble?.let { ble ->
      ble.onAdvert { a -> scope.launch { bleAdvertHeard(a) } }
      ble.onState { scope.launch { bleStateChanged() } }
    }
    // These three callbacks run their handlers directly instead of launching into scope, so they
    // run on whatever thread the platform calls from.
    platform.clock.onChange { reason -> timeChanged(reason) }
    platform.audio.onChange { a -> a?.let { audioChanged(it) } }
    platform.display.onChange { d -> publishDisplayChanged(this, d) }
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

  fun capabilitiesChanged() {
    scope.launch { publishDescription() }
  }

  fun stop() {
    // Each step is wrapped so one failure does not skip the remaining cleanup.
    runCatching { platform.sensors?.apply(null) }
    runCatching { udp.close() }
    runCatching { nc?.close() }
    scope.cancel()
    thread.close()
  }

  private suspend fun begin() {
    val claimed = store?.loadClaim()
    // Config overrides the stored claim only when tenant, device and keys are all set.
    device = if (config.tenantId != null && config.deviceId != null && config.trustedKeys != null) {
      DeviceInfo(config.tenantId, config.deviceId, config.trustedKeys)
    } else if (claimed != null) {
      DeviceInfo(claimed.tenantId, claimed.deviceId, claimed.trustedKeys.associate { it.keyId to it.publicKey })
    } else {
      null
    }
    identity = store?.load()
    // In pairing mode, a missing identity or device discards the store and pairs instead of
    // running.
    if (config.pairs && (identity == null || device == null)) {
      store?.discard()
      startPairing(null, deploymentEnrollment())
      return
    }
    if (store != null && identity == null) {
      identity = enroll()
    }
    run()
  }

  private suspend fun run() {
    val device = this.device!!
    deviceKnown.complete(device)
    if (emergency == null) {
      val set = EmergencySet(File(dataDir, "emergency.json"), device.deviceId) { messages ->
        if (pageReady) {
          postEmergency(messages)
        }
      }
      if (pageReady) {
        postEmergency(set.messages())
      }
      emergency = set
    }
    startSession(connectDevice())
    // Cancels any earlier loop so repeated runs never stack heartbeats.
    heartbeats?.cancel()
    heartbeats = scope.launch {
      while (isActive) {
        // Defaults to 30 s, i.e. 30 * 1000 = 30000 ms.
        delay((config.heartbeatIntervalS ?: 30) * 1000L)
        heartbeat()
      }
    }
    scheduleRenewal()
  }

  // Falls back to the development key and certificate from the TLS config when no identity is enrolled.
  private fun credentials(): Credentials {
    identity?.credentials()?.let { return it }
    val key = Pem.privateKey(config.tls.developmentKeyPem()!!)
    val list = Pem.certificates(config.tls.developmentCertPem()!!)
    return Credentials(key, list, config.token)
  }

  private suspend fun open(credentials: Credentials): Connection {
    // Each connection attempt gets its own generation, passed along with its events.
    val generation = ++this.generation
    val options = NatsConnect.options(
      config.servers,
      trust,
      config.sentinel,
      device!!.deviceId,
      credentials
    ) { event ->
      scope.launch { ShellConnectionEventDispatch(generation, this@Shell, event).run() }
    }
    // Nats.connect blocks, so it runs off the single shell thread.
    return withContext(Dispatchers.IO) { ShellOpenConnect(options).run() }
  }

  private suspend fun connectDevice(): Connection {
    val backoff = Backoff(1000L, 30000L)
    var info = device
    while (true) {
      try {
        val connection = open(credentials())
        refusedSince = null
        return connection
      } catch (e: Exception) {
        if (NatsConnect.isRefusal(e.message)) {
          // Keeps the time of the first refusal in a run; a successful connect resets
          // it.
          refusedSince = refusedSince ?: System.currentTimeMillis()
        } else if (!config.pairs) {
          platform.log("connecting failed: ${e.message}")
        }
        delay(backoff.next())
        // Identity check: if the device was replaced during the backoff delay, abort
        // rather than keep connecting for the old one.
        if (device !== info) {
          throw IllegalStateException("the device changed while connecting")
        }
        info = device
      }
    }
  }

  internal fun onConnectionEvent(e: ConnectionEvent) {
    when (e) {
      ConnectionEvent.Reconnected -> {
        // Reconnecting ends any run of refusals, so the next refusal starts a new count.
        refusedSince = null
        connectedSince = System.currentTimeMillis()
        heartbeat()
        publishDescription()
        hostEvent(PlayerApiHostConnection(PlayerApiCommonConnection.Online))
        watch?.reconnected()
        emergencyWatch?.reconnected()
        platform.connectionChanged(true)
        scope.launch { sendSettingsEvents() }
        scope.launch { sendErrors() }
      }
      ConnectionEvent.Disconnected -> {
        // Clear the last measured latency so no value from the lost connection is
        // reported.
        latencyMs.set(null)
        hostEvent(PlayerApiHostConnection(PlayerApiCommonConnection.Offline))
        platform.connectionChanged(false)
      }
      ConnectionEvent.Refused -> {
        // Keep the time of the first refusal in a row.
        refusedSince = refusedSince ?: System.currentTimeMillis()
      }
      else -> {}
    }
  }

  private fun startSession(conn: Connection) {
    // device must be set before a session starts.
    val d = device!!
    // This must be the connection the dispatchers below come from, since endSession closes
    // them through it.
    nc = conn
    latencyMs.set(null)

    // Control commands. Messages arrive on the client's dispatch threads, so each
    // one is handed to the scope.
    control = conn.createDispatcher { msg ->
      scope.launch { control(conn, msg) }
    }.apply { subscribe("ctl.dev.${d.deviceId}") }

    receipts = conn.createDispatcher { msg ->
      scope.launch { receipt(msg) }
    }.apply { subscribe("dev.${d.deviceId}.plays.receipt") }

    watch = StateWatch(conn, d.deviceId) { v ->
      scope.launch { stateValue(v) }
    }.also { it.start(scope) }

    // Emergency watching starts only when an emergency set is present.
    emergencyWatch = emergency?.let { es ->
      EmergencyWatch(conn, d.deviceId, es, scope, StartSessionLog(platform)).also { it.start() }
    }

    rpcFor(d).attach(conn)

    heartbeat()
    publishDescription()
    hostEvent(PlayerApiHostConnection(PlayerApiCommonConnection.Online))
    platform.connectionChanged(true)
    connectedSince = System.currentTimeMillis()

    scope.launch { sendSettingsEvents() }
    scope.launch { sendErrors() }
  }

  private fun endSession() {
    rpc?.detach()
    watch?.stop()
    watch = null
    emergencyWatch?.stop()
    emergencyWatch = null
    // A failure while closing one dispatcher is swallowed so the rest of the teardown still
    // runs.
    control?.let { runCatching { nc?.closeDispatcher(it) } }
    control = null
    receipts?.let { runCatching { nc?.closeDispatcher(it) } }
    receipts = null
  }

  /** First connect: generate a key, ask for a certificate, save it. Retried with backoff. */
  private suspend fun enroll(): Identity {
    val d = device!!
    // Waits start at 5 s and never go above 300 s.
    val backoff = Backoff(5000L, 300000L)
    while (true) {
      // Each attempt makes a fresh key; the millisecond time keeps names apart between
      // attempts, and the catch deletes a failed attempt's key.
      val key = platform.keys.create("device-${System.currentTimeMillis()}")
      try {
        val conn = open(credentials())
        try {
          val id = requestIdentity(conn, "evt.dev.${d.deviceId}.identity.csr", d.deviceId, key)
          // Enrollment needs a store; store is nullable in the constructor.
          store!!.save(id)
          return id
        } finally {
          // Closing can block, so it runs on the IO dispatcher; the finally closes this
          // connection whether or not the certificate request succeeded.
          withContext(Dispatchers.IO) { EnrollClose(conn).invoke(this) }
        }
      } catch (e: Exception) {
        // The key just created goes.
        platform.keys.delete(key.name)
        platform.log("asking for a certificate failed: ${e.message}")
        delay(backoff.next())
      }
    }
  }

  /**
   * Renews the certificate after [wait] milliseconds, or ahead of its end
   * when no wait is given. Any renewal already scheduled is cancelled.
   */
  private fun scheduleRenewal(wait: Long? = null) {
    // Cancelled before the early returns, so a stale renewal stops even when none can be
    // scheduled.
    renewal?.cancel()
    val current = identity ?: return
    // renew() saves through store!!, so without a store no renewal is ever scheduled.
    if (store == null) return
    renewal = scope.launch {
      val pause = wait ?: run {
        val remaining = current.notAfter - System.currentTimeMillis()
        // Half the remaining validity, kept between one minute and twelve hours. With 10
        // days left the wait is capped at 12 h; with 90 s left, 45 s is raised to 60 s; an
        // ended certificate also waits 60 s.
        maxOf(60_000L, remaining / 2).coerceAtMost(12 * 3600_000L)
      }
      renewAfter(pause, current, this@Shell)
    }
  }

  /**
   * Asks for a new certificate with a freshly made key, reconnects with it and
   * closes the old connection. On failure the new key is deleted and another
   * attempt is scheduled.
   */
  internal suspend fun renew() {
    val conn = nc ?: return
    val device = device ?: return
    // The timestamp gives each renewal its own key name, so the failure path deletes only this
    // attempt's key.
    val key = platform.keys.create("device-" + System.currentTimeMillis())
    try {
      val subject = "evt.dev.${device.deviceId}.identity.csr"
      val fresh = requestIdentity(conn, subject, device.deviceId, key)
      // The new connection is opened before anything is saved, so a hub that rejects the
      // fresh certificate leaves the stored identity and the current session untouched.
      val connection = open(fresh.credentials())
      store!!.save(fresh)
      identity = fresh
      endSession()
      startSession(connection)
      withContext(Dispatchers.IO) {
        // The old connection is drained only after the new session has started, so the
        // device is never without one.
        drainOld(conn)
      }
      scheduleRenewal()
    } catch (t: Exception) {
      platform.keys.delete(key.name)
      platform.log("renewing the certificate failed: ${t.message}")
      // Retry after a quarter of the remaining validity, kept between one minute and one
      // hour. With 8 h left, 2 h is capped to 1 h.
      scheduleRenewal(minOf(3_600_000L, maxOf(60_000L, (identity!!.notAfter - System.currentTimeMillis()) / 4)))
    }
  }

  /**
   * Leaves this device and pairs again when its certificate has ended, or when
   * the hub has refused it for longer than the grace period and a new pairing
   * can be opened.
   */
  private suspend fun checkIdentity() {
    val current = identity ?: return
    if (checking) return
    if (device == null) return
    // An ended certificate is handled before any refusal and needs no grace period.
    if (current.notAfter <= System.currentTimeMillis()) {
      checking = true
      try {
        platform.log("the certificate of ${device!!.deviceId} has ended; pairing again")
        leaveDevice()
        startPairing(null, Enrollment.None)
        return
      } finally {
        checking = false
      }
    }
    if (refusedSince == null) return
    // With no configured grace, 300 s applies, which is 300000 ms after the first refusal.
    if (System.currentTimeMillis() - refusedSince!! < 1000L * (config.pairing?.refusedGraceS ?: 300)) return
    checking = true
    try {
      // The pairing is opened before the device is left, so if it cannot open, the current
      // device is kept.
      val begun = try {
        Pairing.open(pairingOptions())
      } catch (t: Exception) {
        platform.log("refused, and could not start a pairing to tell why: ${t.message}")
        // Waits another grace period before trying again.
        refusedSince = System.currentTimeMillis()
        return
      }
      platform.log("${device!!.deviceId} is refused while a new pairing is let in: it was revoked; pairing again")
      leaveDevice()
      startPairing(begun, Enrollment.None)
    } finally {
      checking = false
    }
  }

  /**
   * Forgets this device: stops its jobs, closes the connection, drops the
   * certificate, content and every stored state, then reloads the page.
   */
  private suspend fun leaveDevice() {
    closeSettings()
    renewal?.cancel()
    heartbeats?.cancel(); heartbeats = null
    endSession()
    val stale = nc
    // Cleared before the slow close, so nothing picks up the closing connection.
    nc = null
    // Changed so that anything holding the earlier value sees that it no longer matches.
    generation++
    withContext(Dispatchers.IO) {
      LeaveDeviceClose(stale).invoke(this)
    }
    store?.discard()
    content.clear()
    emergency?.clear()
    emergency = null
    emergencyReport = null
    pins.forget()
    settingsEvents.forget()
    errors.clear()
    rpcStore?.clear(); rpcStore = null
    rpc = null
    identifying = null
    device = null
    identity = null
    refusedSince = null
    latestState = null
    active = null
    pending = null
    lastSyncAt = null
    // A fresh deferred, so waiters are completed only by the next device.
    deviceKnown = CompletableDeferred()
    reloadPage()
  }

  /**
   * Builds the options for a pairing: where to pair, how this screen
   * describes itself, and how the pairing view is shown.
   */
  private fun pairingOptions(
    url: String = config.pairing!!.url,
    enrollmentToken: String? = null,
    show: (JsonObject, String?) -> Unit = { view, network ->
      scope.launch { ShellPairingShow(this@Shell, view, network).run() }
    },
  ) = PairingOptions(
    url,
    config.servers, trust, config.sentinel,
    config.deviceType ?: DeviceTypeCatalog.ANDROID_PLAYER, model(), platform.facts.resolution(),
    config.pairing?.locale ?: platform.clock.locale(),
    platform.shellVersion,
    platform.keys,
    show,
    enrollmentToken,
  )

  /**
   * Puts the proxy remembered from the deployment file into use for the
   * shell's own requests and, where the platform allows it, for the whole
   * device.
   */
  private fun applyProxy() {
    val proxy = Deployments.rememberedProxy(dataDir) ?: return
    // An invalid proxy clears the shell's proxy instead of throwing.
    Http.proxy = runCatching { HttpProxy(proxy.url, proxy.bypass ?: emptyList()) }.getOrNull()
    // A throwing platform call counts as not applied.
    val system = runCatching { platform.applyGlobalProxy(proxy) }.getOrDefault(false)
    platform.log(
      "using the proxy ${proxy.url} from the deployment file" +
        (if (system) ", for the whole box too" else ""))
  }

  /**
   * A deployment file arrived while a pairing pass was running: cancel that
   * pass and start a fresh one with the file's enrollment.  No-op once a
   * device has joined or when no pairing is running.
   */
  fun deploymentChanged() {
    scope.launch {
      if (device != null) {
        return@launch
      }
      val running = pairing
      if (running == null || !running.isActive) {
        return@launch
      }
      // This already remembers the network, applies the proxy and may join Wi-Fi, all before
      // the running pass is cancelled.
      val enrollment = deploymentEnrollment()
      if (enrollment is Enrollment.None) {
        return@launch
      }
      platform.log("a deployment file arrived while pairing; pairing again with it")
      // Wait for the old pass to stop before starting another, so two pairing passes never
      // run at once.
      pairing?.cancelAndJoin()
      // The cancelled pass may have joined a device before it stopped; start a new pass only
      // if it did not.
      if (device == null) {
        startPairing(null, enrollment)
      }
    }
  }

  /** Start the pairing flow in the scope, keeping its job. */
  private fun startPairing(first: PairingSession?, enrollment: Enrollment) {
    // The job is kept so that deploymentChanged can cancel and replace this pass.
    pairing =
      scope.launch {
        pairThenRun(first, enrollment)
      }
  }

  /**
   * Read the deployment file's enrollment; for an enrollment, remember its
   * network, apply the proxy and try to join its Wi-Fi.
   */
  private fun deploymentEnrollment(): Enrollment =
    Deployments
      .enrollmentFrom(platform.deploymentFile(), trust, dataDir, log = DeploymentEnrollmentLogger(platform))
      .also { enrollment ->
        if (enrollment !is Enrollment.Enroll) return@also
        Deployments.rememberNetwork(dataDir, enrollment.payload)
        applyProxy()
        val wifi = enrollment.payload.network?.wifi ?: return@also
        // A throwing applyWifi counts as not joined, so a Wi-Fi failure never stops
        // enrollment.
        val joined = runCatching { platform.applyWifi(wifi) }.getOrDefault(false)
        platform.log(
          if (joined) {
            "joined the deployment file's Wi-Fi network ${wifi.ssid}"
          } else {
            "the deployment file's Wi-Fi is left to the operating system"
          },
        )
      }

  /**
   * The model name for the pairing view: the caller's override, or the
   * facts gathered from the platform.
   */
  private fun model(): String? = config.pairing?.model ?: platform.facts.model

  /**
   * Build the pairing view's rendering input: the view, the network, the
   * device and the locale.
   */
  internal fun pairingInput(
    view: JsonObject,
    network: String?,
  ): JsonObject {
    return buildJsonObject {
      put("view", view)
      // A null network is still written, as JSON null.
      put("network", network)
      putJsonObject("device") {
        // The model key is left out when neither the override nor the facts give one.
        model()?.let { put("model", it) }
        val (width, height) = platform.facts.resolution()
        putJsonObject("resolution") {
          put("width", width)
          put("height", height)
        }
      }
      put("locale", config.pairing?.locale ?: platform.clock.locale())
    }
  }

  /** Render the pairing view on the page. */
  internal fun showPairing(input: JsonObject?) {
    // Kept before posting; a null input clears both the stored screen and the page's pairing
    // view.
    pairingScreen = input
    platform.page.post(
      ShellPagePairing(input?.let { ProtocolJson.json.decodeFromJsonElement(ShellPagePairingScreen.serializer(), it) }),
    )
  }

  /**
   * Pair, then run. Failed attempts are retried with backoff; once the
   * device is claimed, the claim and identity are saved and the shell runs.
   *
   * An enrollment token the relay declines falls back to the code.
   */
  private suspend fun pairThenRun(first: PairingSession?, enrollment: Enrollment?) {
    val enroll = enrollment as? Enrollment.Enroll
    var enrollmentToken = enroll?.payload?.enrollmentToken
    var notice = if (enrollment is Enrollment.Notice) enrollment.notice else null
    val options = pairingOptions()
    val show: (JsonObject, String?) -> Unit = { view, network ->
      showPairing(pairingInput(notice?.let { PairingViews.withNotice(view, it) } ?: view, network))
    }
    var session = first
    val backoff = Backoff(5_000L, 600_000L)
    while (true) {
      // Options are rebuilt each attempt: with the deployment's token
      // while it lasts, otherwise for a code.
      val current = if (enrollmentToken != null && enroll != null) {
        pairingOptions(enroll.payload.pairingUrl, enrollmentToken, show)
      } else {
        pairingOptions(show = show)
      }
      try {
        if (session == null) {
          current.show(PairingViews.starting(), "connecting")
          session = Pairing.open(current)
          // The backoff resets only once a session opens, so repeated open failures keep
          // lengthening the wait.
          backoff.reset()
          if (enrollmentToken != null && session.reply.code != null) {
            // The relay answered with a code, so the token was refused.
            platform.log("the deployment file's enrollment token was refused; pairing with a code")
            // Clearing the token makes the next rebuilt options ask for a code, and
            // notice tells the pairing screen why.
            enrollmentToken = null
            notice = "refused"
          }
        }
        val (claimed, identity) = Pairing.awaitClaim(session, current)
        // The deployment is marked used only when the claim came through its token, not
        // after a fallback to a code.
        if (enrollmentToken != null && enroll != null) {
          Deployments.markUsed(dataDir, enroll.text)
        }
        enrollmentToken = null
        withContext(Dispatchers.IO) {
          session?.let { ShellPairingDrain(it).run() }
        }
        // The claim is saved first, then the identity.
        store!!.saveClaim(claimed)
        store.save(identity)
        this.identity = identity
        device = DeviceInfo(
          claimed.tenantId, claimed.deviceId,
          claimed.trustedKeys.associate { it.keyId to it.publicKey },
        )
        // Open settings are closed before the joined confirmation replaces the pairing
        // screen.
        if (settingsAccess == ShellSettingsViewAccess.Open) closeSettings()
        showPairing(pairingInput(PairingViews.joined(claimed), "online"))
        // Hold the confirmation, then clear it if it is still showing.
        scope.launch {
          // With joinedS unset, the confirmation holds for 10 s (10 × 1_000 ms).
          delay((config.pairing?.joinedS ?: 10) * 1_000L)
          if (pairingScreen?.get("view")?.jsonObject?.get("state") ==
            JsonPrimitive("joined")
          ) showPairing(null)
        }
        run()
        return
      } catch (e: Exception) {
        // A failed session is closed and its key dropped, even when cancelled.
        session?.let {
          withContext(NonCancellable + Dispatchers.IO) { ShellPairingClose(it).run() }
          platform.keys.delete(it.key.name)
        }
        // A null session makes the next attempt open a fresh one.
        session = null
        // Cancellation is rethrown only after the cleanup above, so it ends the loop
        // instead of being retried as a failure.
        if (e is CancellationException) throw e
        // The pairing closed: a fresh one opens right away.
        if (e is PairingEnded) continue
        platform.log("pairing: ${e.message}")
        // An unreachable relay is shown, and waits longer when it is the online one.
        val unreachable = e is PairingUnavailable
        if (unreachable) current.show(
          PairingViews.unreachable(), (e as PairingUnavailable).network,
        )
        // An unreachable online relay passes 600_000 ms here; every other failure passes
        // 60_000 ms.
        delay(backoff.next(if (unreachable && (e as PairingUnavailable).network == "online") 600_000L else 60_000L))
      }
    }
  }

  internal fun onStateValue(text: String) {
    val state = runCatching {
      ProtocolJson.deviceRead.decodeFromString(DeviceState.serializer(), text)
    }.getOrNull()
    // A push is taken only if it decodes, has version 0, a hash of 64 lowercase hex digits and
    // a blob URL with a {hash} placeholder; anything else only raises verifyFailures.
    if (state != null && state.v == 0L && HASH.matches(state.manifest.hash) && state.blobUrl.contains("{hash}")) {
      val shown = forPage(state)
      latestState = shown
      applySensing(state.impressions?.mode)
      applyControllers(state)
      // A fresh incoming download starts only for a hash that is neither pending nor active,
      // so a repeated push of the same manifest doesn't restart it.
      if (shown.manifest.hash != pending && shown.manifest.hash != active) {
        content.beginIncoming()
      }
      pending = shown.manifest.hash
      content.setTemplate(shown.blobUrl)
      // Before the page is ready, the state is only kept in latestState.
      if (pageReady) {
        platform.page.post(ShellPageState(shown))
      }
      return
    }
    verifyFailures += 1L
  }

  // The shell keeps the screen pin; the page gets the state without it.
  private fun forPage(state: DeviceState): DeviceState {
    // The pin is stored before the copy drops it.
    state.screenPin?.let { pins.keep(it) }
    return state.copy(screenPin = null)
  }

  private fun applySensing(mode: DeviceStateImpressionsMode?) {
    val sensors = platform.sensors
    // Does nothing without a sensors platform or when the mode is unchanged.
    if (sensors == null || mode == sensingMode) {
      return
    }
    // Recorded before apply, so a failed start is not retried for the same mode.
    sensingMode = mode
    platform.log("sensing: " + (mode?.name?.lowercase(Locale.ROOT) ?: "off"))
    runCatching {
      sensors.apply(
        if (mode != null) {
          if (mode == DeviceStateImpressionsMode.Attention) "attention" else "presence"
        } else {
          null
        },
      )
    }.exceptionOrNull()?.let { e ->
      platform.log("the sensors could not be ${if (mode == null) "stopped" else "started"}: ${e.message}")
    }
    // The host is told the mode even when apply failed.
    postSensing()
  }

  private fun applyControllers(state: DeviceState) {
    // Only UDP controllers are kept; a state without sensors configures none.
    udp.configure(
      (state.sensors?.controllers ?: emptyList())
        .filter { it.transport == SensorMapControllerTransport.Udp }
        .map { it.id to it.address },
    )
  }

  internal fun postBleState() {
    ble?.let { hostEvent(it.state()) }
  }

  internal fun postSerialPorts() {
    // A failed port listing is reported as no ports; at most 8 are sent.
    hostEvent(PlayerApiHostSerialPorts(runCatching { controllers.ports() }.getOrDefault(emptyList()).take(8)))
  }

  private fun serialWrite(m: PlayerApiHostSerialWrite) {
    scope.launch {
      runCatching {
        // The gap defaults to 75 ms and is clamped to 0..1000, so 5000 becomes 1000.
        relay.write(m.port, m.lines, (m.gapMs ?: 75L).coerceIn(0L, 1000L))
      }.fold(
        onSuccess = { written ->
          hostReply(m.id, buildJsonObject { put("written", written) })
        },
        onFailure = { e ->
          hostReply(m.id, message = e.message ?: "The lines could not be written.")
        },
      )
      // Runs after both success and failure, so the settings facet shows the latest
      // readings.
      sensorsChanged()
    }
  }

  // Posts the sensors settings facet at most once per 250 ms.
  internal fun sensorsChanged() {
    if (!sensorsPending && settingsMay()) {
      sensorsPending = true
      scope.launch {
        // Waits out the rest of the 250 ms window: posted at 1000 and called at 1100 waits
        // 150 ms, and past 1250 it posts at once. sensorsPending keeps this to one
        // scheduled post.
        delay((sensorsPosted + SENSORS_EVERY_MS - System.currentTimeMillis()).coerceAtLeast(0L))
        sensorsPending = false
        postSettingsSensors()
      }
    }
  }

  private fun postSettingsSensors() {
    val settings = platform.settings
    if (settings != null && settingsMay()) {
      val controllerList = relay.controllers()
      val recent = relay.last(20)
      val beacons: List<RpcSensorsRecentResultBeacon> = ble?.beacons() ?: emptyList()
      // Nothing is posted when all three lists are empty, and then sensorsPosted keeps its
      // old time.
      if (controllerList.isNotEmpty() || recent.isNotEmpty() || beacons.isNotEmpty()) {
        sensorsPosted = System.currentTimeMillis()
        // Beacons are sent as null rather than an empty list.
        settings.post(ShellSettingsSensors(controllerList, recent, beacons.takeIf { it.isNotEmpty() }))
      }
    }
  }

  internal fun postSensing() {
    val sensors = platform.sensors ?: return
    val mode = when (sensingMode) {
      null -> PlayerApiHostSensingMode.Off
      DeviceStateImpressionsMode.Presence -> PlayerApiHostSensingMode.Presence
      DeviceStateImpressionsMode.Attention -> PlayerApiHostSensingMode.Attention
    }
    hostEvent(PlayerApiHostSensing(mode, runCatching { sensors.sources() }.getOrDefault(emptyList()).take(8)))
  }

  /**
   * Readiness is cleared so no state is posted until the reloaded page reports ready.
   */
  private fun reloadPage() {
    mediaHost.clear()
    pageReady = false
    controllerReady = false
    active = null
    platform.page.reload()
  }

  // A reload after a crash counts as a hang.
  fun pageReloaded(crashed: Boolean = true): Job = scope.launch {
    pageReady = false
    controllerReady = false
    active = null
    pageWatch.ended()
    if (crashed) {
      hungNext = true
    }
  }

  fun pageLoadedByItself(): Job = scope.launch {
    platform.log("the page loaded again by itself; counted as a hang")
    hungNext = true
  }

  /** Grants the page a port and restarts the liveness watch; each flag is
   *  sent only when it is set. */
  private fun portGrant(): ShellPagePort {
    val (port, repoint) = pageKey.take()
    // The flag is read and cleared in one step so that a hang is reported with only the next
    // grant, not with every later one.
    val hungNext = this.hungNext
    this.hungNext = false
    pageWatch.started()
    // takeIf turns false into null, so an unset flag is left out of the message rather than
    // sent as false.
    return ShellPagePort(port, repoint.takeIf { it }, hungNext.takeIf { it })
  }

  /** Our canonical monotonic reading, in ms. */
  internal fun now(): Long = System.nanoTime() / 1_000_000L

  /** Ends the page once it has stayed silent too long, so that a fresh one
   *  is granted a port. */
  private fun watchPage() {
    val media = platform.media
    // stuck(...) returns null while the page is within its limit. It is told whether media is
    // absent or on screen. The silence is in ms and the log divides it as whole numbers, so
    // 45_999 ms shows as 45 s.
    val silence = pageWatch.stuck(media == null || media.onScreen) ?: return
    hungNext = true
    platform.log("the page has not said it is alive for ${silence / 1000L} s: " +
      "ending it")
    // The ready flags are cleared before the kill, so state and emergencies are held back
    // until the new page sends Ready again.
    pageReady = false
    controllerReady = false
    active = null
    platform.page.kill()
  }

  /** Handles one message from the page. */
  internal suspend fun onPage(m: ShellPage) {
    when (m) {
      is ShellPageConfig -> reply(m.id, configOf(deviceKnown.await()))
      is ShellPageSaved -> reply(m.id, content.saved()?.let { saved ->
        buildJsonObject {
          put("manifestHash", saved.manifestHash)
          put("manifestText", saved.manifestText)
          putJsonArray("blobs") {
            for (blob in saved.blobs) {
              add(JsonPrimitive(blob))
            }
          }
        }
      })
      is ShellPagePairingRequest -> reply(m.id, pairingScreen)
      is ShellPageHello -> platform.page.post(portGrant())
      is ShellPageAlive -> pageWatch.alive()
      is ShellPageReady -> {
        platform.log("the page is ready")
        pageReady = true
        latestState?.let { platform.page.post(ShellPageState(it)) }
        emergency?.let { postEmergency(it.messages()) }
        // Release everyone waiting for the page.
        val waiters = pageReadyWaiters.toList()
        pageReadyWaiters.clear()
        for (waiter in waiters) {
          waiter.complete(Unit)
        }
        // A pending identify is shown again on the new page. It is launched so this
        // handler does not wait on it.
        if (identifying != null) {
          scope.launch { showIdentify() }
        }
      }
      is ShellPageSynced -> pageAnswers.remove(m.id)?.complete(m.report)
      is ShellPageIdentified -> pageAnswers.remove(m.id)?.complete(null)
      is ShellPageFramed -> pageAnswers.remove(m.id)?.complete(null)
      is ShellPageApplied -> {
        when (m.report.status) {
          // Applied and Unchanged both make the reported hash active. A failing
          // manifestApplied is swallowed so that pending is still cleared and the
          // heartbeat still sent.
          ShellPageAppliedReportStatus.Applied, ShellPageAppliedReportStatus.Unchanged -> {
            active = m.report.manifestHash
            // This is a wall-clock ISO-8601 string, unlike the monotonic now().
            lastSyncAt = Instant.now().toString()
            m.report.manifestHash?.let { manifestHash ->
              runCatching { platform.manifestApplied(manifestHash) }
            }
          }
          ShellPageAppliedReportStatus.Rejected -> {
            verifyFailures += 1L
            content.endIncoming()
            platform.log("the page refused ${pending ?: "a manifest"}: " +
              "${m.report.reason ?: "no reason given"}; it keeps " +
              (m.report.manifestHash ?: "nothing"))
          }
        }
        // Cleared after both outcomes, so a rejected manifest is not left pending.
        pending = null
        heartbeat()
      }
      is ShellPagePrepare -> scope.launch(Dispatchers.IO) { ShellPagePrepareReply(m, this@Shell).run() }
      is ShellPageKeep -> try {
        withContext(Dispatchers.IO) { ShellPageKeepSave(m, this@Shell).run() }
      } catch (e: Exception) {
        verifyFailures += 1L
        platform.log("keeping content failed: ${e.message}")
      }
      is ShellPageHost -> onHost(m.message)
      is ShellPagePlays -> publishPlays(m.batch)
      is ShellPageEmergencyReport -> onEmergencyReport(m)
      is ShellPageErrorReport -> keepError(m.envelope)
      else -> Unit
    }
  }

  /** Tags sent along with every error report. */
  internal fun errorTags(): Map<String, String> = buildMap {
    put("shell", SHELL)
    put("shellVersion", platform.shellVersion)
    // "android-player" is used when the config names no device type.
    put("deviceType", config.deviceType ?: DeviceTypeCatalog.ANDROID_PLAYER)
    platform.channel?.let { put("channel", it) }
  }

  private fun keepError(envelope: String) {
    errors.add(envelope)
  }

  /** Logs an error and, when the platform does not report it, keeps it to
   *  send later. */
  internal fun reportError(e: Throwable, where: String) {
    platform.log("shell ($where): ${e.message ?: e}")
    // A reportError that throws counts as not reported, so the error is still kept.
    if (!runCatching { platform.reportError(e, where) }.getOrDefault(false)) {
      keepError(ErrorEnvelopes.of(e, where, "android@${platform.shellVersion}"))
    }
  }

  /** Sends the kept errors, one flush at a time, once connected and the
   *  device is known. */
  internal suspend fun sendErrors() {
    // The lock keeps two flushes from running at once. Returning inside withLock still
    // releases it. Without a connection or device, the errors stay kept for a later call.
    errorsSending.withLock {
      val nc = this.nc ?: return
      val device = this.device ?: return
      errors.flush { envelope ->
        publishErrorEnvelope(nc, device, envelope)
      }
    }
  }

  /** Publishes a batch of plays; failures are ignored. */
  private fun publishPlays(batch: TelemetryPlayBatch) {
    // Unlike errors, plays are dropped, not kept, while there is no device or connection.
    val device = this.device ?: return
    val nc = this.nc ?: return
    runCatching {
      nc.publish(
        "tel.dev.${device.deviceId}.play",
        ProtocolJson.json.encodeToString(TelemetryPlayBatch.serializer(), batch)
          .toByteArray(Charsets.UTF_8),
      )
    }
  }

  /** Forward a play receipt to the page once it is ready; receipts that fail to decode are dropped. */
  fun onReceipt(m: Message) {
    val s = runCatching {
      ProtocolJson.deviceRead.decodeFromString<PlayReceipt>(String(m.data, Charsets.UTF_8))
    }.getOrNull()
    // Receipts that arrive before the page is ready are discarded, not queued.
    if (s != null && pageReady) {
      platform.page.post(ShellPageReceipt(s))
    }
  }

  /** Wait until the page is ready, or until [timeoutMs] passes; null on timeout. */
  private suspend fun pageIsReady(timeoutMs: Long): Unit? = if (pageReady) Unit else withTimeoutOrNull(timeoutMs) {
    CompletableDeferred<Unit>().also { pageReadyWaiters.add(it) }.await()
  }

  /** Post a [ShellPage] request tagged with the next request id and await its applied-report; null on timeout. */
  private suspend fun askPage(timeoutMs: Long, request: (Long) -> ShellPage): ShellPageAppliedReport? {
    // Pre-increment, so the first request id is 1.
    val id = ++pageIds
    // The waiter is registered before posting, so a reply that comes back at once already has
    // an entry to complete.
    val ack = CompletableDeferred<ShellPageAppliedReport?>().also { pageAnswers[id] = it }
    platform.page.post(request(id))
    // The finally removes the entry on success, timeout and cancellation alike, so the map
    // holds only requests still awaited.
    return try { withTimeoutOrNull(timeoutMs, AskPageAwait(ack)) } finally { pageAnswers.remove(id) }
  }

  /** Builds the capability responder on first use. */
  private fun rpcFor(d: DeviceInfo): RpcResponder {
    // Built once and cached, so the DeviceInfo from the first call is used for every later
    // call, whatever is passed afterwards.
    rpc?.let { return it }
    val store = RpcStore(File(dataDir, "rpc.json"), d.deviceId)
    rpcStore = store
    val responder = RpcResponder(
      d.tenantId, d.deviceId, store, mapOf(
        "device.describe" to handler { describe(d) },
        "device.heartbeat" to handler {
          buildJsonObject {
            // With no heartbeat value the call is refused as internal instead of
            // replying with a null sentAt.
            put(
              "sentAt",
              heartbeat() ?: throw RpcRefusal("internal", "Not connected."),
            )
          }
        },
        "job.status" to handler { params -> jobEventHandler(store, params) },
        "player.restart" to object : MethodHandler {
          override suspend fun run(params: JsonObject): JsonObject = buildJsonObject { put("restarting", true) }
          // The reload is kept out of run(), which only builds the reply.
          override suspend fun after() {
            reloadPage()
          }
        },
        "player.sync" to handler { syncNow() },
        "device.screenshot" to handler { params ->
          val p = ProtocolJson.deviceRead
            .decodeFromJsonElement(RpcDeviceScreenshotParams.serializer(), params)
          screenshotNow(p)
        },
        "device.identify" to handler { params ->
          identifyNow(
            params["label"]!!.jsonPrimitive.content,
            params["durationS"]?.jsonPrimitive?.long ?: 10,
          )
        },
        // An empty beacon list is reported as absent.
        "sensors.recent" to handler {
          // A device with no BLE relay also reports beacons as absent.
          ProtocolJson.json.encodeToJsonElement(
            RpcSensorsRecentResult.serializer(),
            relay.recent().copy(beacons = ble?.beacons()?.takeIf { it.isNotEmpty() }),
          )
        },
        "device.reboot" to RebootHandler(this),
        "device.factoryReset" to RpcFactoryReset(this),
        "device.update" to RpcUpdate(this),
        "device.record" to handler { params ->
          val p = ProtocolJson.deviceRead.decodeFromJsonElement(
            RpcDeviceRecordParams.serializer(), params)
          recordNow(p)
        },
        "device.clearCache" to handler {
          // Fetched once so the cooldown check and the clear act on the same Operations;
          // a missing one is refused as unsupported before the cooldown is checked.
          val operations = operations()
          // Refused while the clear-cache cooldown is still running.
          operations.reserveClearCache()?.let { remaining ->
            throw RpcRefusal("busy",
              "The box's caches may be cleared again in $remaining s.",
              retryAfter(remaining))
          }
          // The clear runs on the IO dispatcher, and a negative result is reported as 0
          // freed bytes.
          buildJsonObject {
            put("freedBytes",
              withContext(Dispatchers.IO) { clearCacheRpc(operations) }
                .coerceAtLeast(0)) }
        },
      ),
      scope,
      // Whether a method is available on this device.
      { name -> when (name) {
        "device.reboot" -> platform.canReboot
        "device.record" -> platform.operations?.canRecord == true
        "sensors.recent" -> true
        "device.update" -> platform.operations?.canUpdate == true
        "device.factoryReset" -> platform.operations?.canFactoryReset == true
        "device.clearCache" -> platform.operations?.canClearCache == true
        "device.screenshot" -> platform.screen != null
        else -> RpcSet.methods.getValue(name).requiredForDisplay
      } },
      ShellReportErrorRef(this),
    )
    rpc = responder
    return responder
  }

  /**
   * Wraps a plain block as a handler with no after() step.
   */
  private fun handler(block: suspend (JsonObject) -> JsonElement) = ShellHandler(block)

  /**
   * Refuses as unsupported when the platform has no operations.
   */
  internal fun operations(): Operations =
    platform.operations
      ?: throw RpcRefusal("unsupported", "This player no longer has its box's operations.")

  /** Retry hint payload carrying the delay in seconds. */
  internal fun retryAfter(s: Long): JsonObject = buildJsonObject { put("retryAfterS", s) }

  private fun publishDescription() {
    val d = device ?: return
    val conn = nc ?: return
    // Each call bumps the round counter, so a loop from an earlier call stops at its next
    // check once a newer call has started.
    val mine = ++describing
    scope.launch {
      // Re-publish with backoff until the reply lists well-formed node ids, as long as this
      // connection and this round are still current.
      val backoff = Backoff(30_000, 300_000)
      // The loop also ends when the connection is replaced or cleared, so replies are never
      // read from a stale connection.
      while (isActive && nc === conn && mine == describing) {
        val nodes =
          runCatching {
            val msg =
              conn
                .requestWithTimeout(
                  "evt.dev.${d.deviceId}.describe",
                  describe(d).toString().toByteArray(),
                  Duration.ofSeconds(10),
                ).await()
            // A missing "nodes" key or a non-array value throws inside runCatching and
            // becomes null, which leads to another attempt after the backoff.
            ProtocolJson.json
              .parseToJsonElement(msg.data.decodeToString())
              .jsonObject["nodes"]!!
              .jsonArray
              .map { it.jsonPrimitive.content }
          }.getOrNull()
        // Only node ids of the expected shape are accepted.
        if (!nodes.isNullOrEmpty() && nodes.all { NODE_ID.matches(it) }) {
          emergencyWatch?.nodesAre(nodes)
          return@launch
        }
        delay(backoff.next())
      }
    }
  }

  private fun postEmergency(messages: List<JsonObject>) {
    platform.page.post(
      buildJsonObject {
        put("type", "shell.emergency")
        put("messages", JsonArray(messages))
      },
    )
  }

  private fun onEmergencyReport(report: ShellPageEmergencyReport) {
    // Repeated identical reports are ignored, so the heartbeat and display only react to a
    // change.
    if (report == emergencyReport) return
    emergencyReport = report
    heartbeat()
    emergencyDisplay.update(report.shown, emergency?.messages() ?: emptyList())
  }

  private fun describe(d: DeviceInfo): JsonObject =
    buildJsonObject {
      put("shell", SHELL)
      put("shellVersion", platform.shellVersion)
      put("coreVersion", platform.coreVersion)
      platform.shellBuild?.let { put("shellBuild", it) }
      platform.shellCommit?.let { put("shellCommit", it) }
      put("deviceType", config.deviceType ?: DeviceTypeCatalog.ANDROID_PLAYER)
      put("rpcSet", RpcSet.SET)
      put("methods", RpcResponder.names(rpcFor(d).methods))
      putJsonArray("reads") {
        for (r in PAGE_READS + listOfNotNull(if (platform.sensors != null) "impressions" else null, "sensors")) add(JsonPrimitive(r))
      }
      // If reading the hardware fails, the "hardware" field is left out and the description
      // is still built.
      runCatching { platform.hardware() }
        .getOrNull()
        ?.let { put("hardware", ProtocolJson.json.encodeToJsonElement(RpcDeviceDescribeResultHardware.serializer(), it)) }
    }

  private suspend fun syncNow(): JsonElement {
    val w = watch ?: throw JobFailure(DeviceJobEventErrorCode.FetchFailed, "Not connected.")
    val raw =
      try {
        w.get()
      } catch (e: Exception) {
        throw JobFailure(DeviceJobEventErrorCode.FetchFailed, "The device state could not be read: ${e.message}")
      }
    // No stored device state: report the active manifest as unchanged.
    if (raw == null) return syncNowUnchanged()
    // Only version 0 is accepted, with a 64-character lowercase hex hash and a blob URL
    // containing the "{hash}" placeholder. A parse failure is reported the same way as a check
    // failure.
    val state =
      runCatching { ProtocolJson.deviceRead.decodeFromString(DeviceState.serializer(), raw) }
        .getOrNull()
        ?.takeIf { it.v == 0L && HASH.matches(it.manifest.hash) && it.blobUrl.contains("{hash}") }
        ?: throw JobFailure(DeviceJobEventErrorCode.VerifyFailed, "The device state is not valid.")
    val entry = forPage(state)
    // The state, sensing, controllers and blob template are refreshed before the hash
    // comparison, so they update even when the manifest is unchanged.
    latestState = entry
    applySensing(state.impressions?.mode)
    applyControllers(state)
    content.setTemplate(entry.blobUrl)
    // The page is only asked to sync when the hash differs from the active manifest.
    if (entry.manifest.hash == active) return syncNowUnchanged()
    pending = entry.manifest.hash
    pageIsReady(60_000)
    val report =
      askPage(60_000) { ShellPageSync(it, entry) }
        ?: throw JobFailure(DeviceJobEventErrorCode.FetchFailed, "The player did not finish within 60 s.")
    if (report.status == ShellPageAppliedReportStatus.Rejected) {
      val reason = report.reason ?: "rejected"
      // For example, a reason of "blob-fetch-failed: 404" maps to FetchFailed, while any
      // other reason, including the default "rejected", maps to VerifyFailed.
      val code = if (Regex("^(manifest|blob)-fetch-failed").containsMatchIn(reason)) DeviceJobEventErrorCode.FetchFailed else DeviceJobEventErrorCode.VerifyFailed
      throw JobFailure(code, "The manifest was refused: $reason.")
    }
    return buildJsonObject {
      // Only an Applied status counts as switched. Any other status that is not Rejected
      // reports false.
      put("switched", report.status == ShellPageAppliedReportStatus.Applied)
      report.manifestHash?.let { put("manifest", it) }
    }
  }

  private fun syncNowUnchanged(): JsonObject =
    buildJsonObject {
      put("switched", false)
      // The "manifest" field is omitted while no manifest is active.
      active?.let { put("manifest", it) }
    }

  /// Identify answers with the moment the dwell ends.
  private suspend fun identifyNow(name: String, duration: Long): JsonElement {
    // Duration is in seconds: 30 gives an end 30 000 ms from now.
    val end = System.currentTimeMillis() + duration * 1000
    identifying = name to end
    // The end is kept either way, so a later paint shows only the time still left.
    if (pageReady) showIdentify()
    return buildJsonObject { put("until", Instant.ofEpochMilli(end).toString()) }
  }

  /// Paint the identify overlay for whatever is still running, with the time
  /// the dwell has left.
  private suspend fun showIdentify() {
    val (name, end) = identifying ?: return
    val left = end - System.currentTimeMillis()
    if (left <= 0) return
    val info = device ?: return
    askPage(1500) {
      ShellPageIdentify(
        id = it,
        label = name,
        deviceId = info.deviceId,
        durationS = maxOf(1L, (left / 1000.0).roundToLong()),
      )
    }
  }

  /// Capture first, upload second: a capture that cannot be made is not an
  /// upload that failed. The length and digest in the result are of the bytes
  /// that were uploaded.
  private suspend fun screenshotNow(p: RpcDeviceScreenshotParams): JsonElement {
    val screen = platform.screen
      ?: throw JobFailure(
        DeviceJobEventErrorCode.Internal,
        "This player cannot capture its screen.",
      )

    checkUpload(p.upload.url, p.upload.expiresAt, "the screenshot was taken")

    // Give the page its chance to show the frame before the screen is read.
    pageIsReady(10_000)
    if (pageReady) {
      askPage(3000) { ShellPageFrame(id = it) }
    }

    // Any format but Png is captured as JPEG.
    val format = if (p.format == RpcDeviceScreenshotParamsFormat.Png) "png" else "jpeg"
    val width = (p.maxWidth ?: 1280).toInt()
    val image = try {
      screen.capture(width, format)
    } catch (e: Exception) {
      throw JobFailure(
        DeviceJobEventErrorCode.Internal,
        "The screen could not be captured: ${e.message}",
      )
    }

    // The instant is read once the capture is made, before the upload.
    val capturedAt = Instant.now().toString()
    upload(p.upload.url, p.upload.headers, image.contentType, image.bytes)

    return buildJsonObject {
      put("capturedAt", capturedAt)
      put("width", image.width)
      put("height", image.height)
      put("contentType", image.contentType)
      put("bytes", image.bytes.size)
      put("sha256", sha256(image.bytes))
    }
  }

  private suspend fun recordNow(p: RpcDeviceRecordParams): JsonElement {
    val operations = platform.operations?.takeIf { it.canRecord }
      ?: throw JobFailure(
        DeviceJobEventErrorCode.Internal,
        "This player cannot record its screen.",
      )

    // Checked before recording, so an expired URL never costs a recording.
    checkUpload(p.upload.url, p.upload.expiresAt, "the recording began")

    val resolution = when (p.resolution) {
      RpcDeviceRecordParamsResolution.V720p -> "720p"
      RpcDeviceRecordParamsResolution.V1080p -> "1080p"
      else -> "native"
    }

    // Unlike a screenshot, this instant is when recording starts.
    val capturedAt = Instant.now().toString()
    val recording = try {
      withContext(Dispatchers.IO) { recordNowRecording(operations, p, resolution) }
    } catch (e: Exception) {
      throw JobFailure(
        DeviceJobEventErrorCode.Internal,
        "The screen could not be recorded: ${e.message}",
      )
    }

    upload(p.upload.url, p.upload.headers, "video/mp4", recording.bytes)

    return buildJsonObject {
      put("capturedAt", capturedAt)
      // Reported length is held to 1..30 000 ms: 0 reports 1, 45 000 reports 30 000.
      put("durationMs", recording.durationMs.coerceIn(1, 30_000))
      put("contentType", "video/mp4")
      put("bytes", recording.bytes.size)
      put("sha256", sha256(recording.bytes))
    }
  }

  private fun checkUpload(url: String, expiresAt: String, before: String) {
    // An expiry that cannot be parsed counts as expired, as does one equal to now.
    val expired = runCatching {
      OffsetDateTime.parse(expiresAt).toInstant() <= Instant.now()
    }.getOrDefault(true)
    if (expired) {
      throw JobFailure(
        DeviceJobEventErrorCode.Expired,
        "The upload URL expired before $before.",
      )
    }

    val uri = URI(url)
    // URI.host gives an IPv6 literal in brackets, hence both forms of ::1.
    val local = uri.host in setOf("127.0.0.1", "localhost", "[::1]", "::1")
    // Plain HTTP is let through only to a loopback host and only when a token is configured.
    if (uri.scheme != "https" && !(config.token != null && local)) {
      throw JobFailure(
        DeviceJobEventErrorCode.UploadFailed,
        "An upload URL must be HTTPS.",
      )
    }
  }

  private suspend fun upload(
    url: String,
    headers: Map<String, String>?,
    contentType: String,
    bytes: ByteArray,
  ) {
    val status = try {
      // Entries from the caller's headers replace the default on an equal key, so only an exact
      // lowercase "content-type" overrides it; "Content-Type" would be sent as well.
      val sent = mapOf("content-type" to contentType) + (headers ?: emptyMap())
      Http.put(url, sent, bytes)
    } catch (e: Exception) {
      throw JobFailure(DeviceJobEventErrorCode.UploadFailed, "The upload failed: ${e.message}")
    }
    if (status !in 200..299) {
      throw JobFailure(
        DeviceJobEventErrorCode.UploadFailed,
        "The upload was refused: HTTP $status.",
      )
    }
  }

  private fun sha256(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

  /** The first blob of the saved manifest when that manifest is the active one, or null when there is none. */
  fun shownBlob(): File? {
    val manifest = content.saved() ?: return null
    // A manifest that is saved but not yet on screen yields null, so this never reports
    // content ahead of the display.
    if (manifest.manifestHash != active) return null
    val hash = manifest.blobs?.firstOrNull() ?: return null
    return content.blob(hash)
  }

  internal fun reply(id: Long, result: JsonElement?) = platform.page.post(ShellPageReply(id, result))

  private fun configOf(device: DeviceInfo): JsonObject = buildJsonObject {
    put("tenantId", device.tenantId)
    put("deviceId", device.deviceId)
    putJsonArray("trustedKeys") {
      device.trustedKeys.forEach { (keyId, publicKey) ->
        add(
          buildJsonObject {
            put("keyId", keyId)
            put("publicKey", publicKey)
          },
        )
      }
    }
    // blobUrl is null until start() has the blob server running; a config built before then sends
    // the url as JSON null.
    putJsonObject("blobs") { put("url", blobUrl) }
  }

  internal fun hostEvent(message: PlayerApiHost) {
    // Host events posted before the controller is ready are dropped, not buffered. Replies in
    // hostReply are posted regardless.
    if (controllerReady) platform.page.post(ShellPageHost(message))
  }

  private fun hostReply(
    id: Long,
    result: JsonElement? = null,
    unsupported: String? = null,
    error: String? = null,
    message: String? = null,
    failure: String? = error ?: message,
  ) {
    // error and message are failure under the names some callers use. unsupported wins when both
    // are given. With neither, this is a success reply whose result may be null.
    val errorValue = when {
      unsupported != null -> PlayerApiHostReplyError(PlayerApiHostReplyErrorCode.Unsupported, unsupported)
      failure != null -> PlayerApiHostReplyError(PlayerApiHostReplyErrorCode.Failed, failure)
      else -> null
    }
    platform.page.post(ShellPageHost(PlayerApiHostReply(id = id, result = result, error = errorValue)))
  }

  private fun adRequest(m: PlayerApiHostAdRequest) {
    val conn = nc
    val deviceNow = device
    // A dropped or reconnecting connection fails at once rather than queueing the request.
    if (conn == null || deviceNow == null || conn.status != Connection.Status.CONNECTED) {
      hostReply(m.id, failure = "Not connected to Tornenix.")
      return
    }
    val payload = ProtocolJson.json
      .encodeToString(AdRequest.serializer(), m.request)
      .toByteArray()
    // Every path replies exactly once per id. A throw while sending is answered here;
    // otherwise the future's completion answers, including after the 2-second timeout.
    runCatching {
      conn.requestWithTimeout(
        "evt.dev." + deviceNow.deviceId + ".ads.request",
        payload,
        Duration.ofMillis(AD_REQUEST_TIMEOUT_MS),
      )
    }.onSuccess { future ->
      future.whenComplete { msg, throwable ->
        val answer = msg
          ?.takeIf { throwable == null }
          ?.let { runCatching { ProtocolJson.json.parseToJsonElement(String(it.data)) }.getOrNull() }
        // A null answer covers three cases: the request completed exceptionally, no
        // message arrived, or the body was not valid JSON.
        if (answer != null) hostReply(m.id, result = answer)
        else hostReply(m.id, failure = throwable?.message ?: "No answer from the ad broker.")
      }
    }.onFailure { throwable ->
      hostReply(m.id, failure = throwable.message ?: "The request could not be sent.")
    }
  }

  /**
   * Any power value other than "on" or "standby" maps to Unknown. A null brightness stays null.
   */
  internal fun displayOf(state: DisplayState) = PlayerApiCommonDisplay(
    power = when (state.power) {
      "on" -> PlayerApiCommonDisplayPower.On
      "standby" -> PlayerApiCommonDisplayPower.Standby
      else -> PlayerApiCommonDisplayPower.Unknown
    },
    brightness = state.brightness?.toLong(),
  )

  private fun encode(display: PlayerApiCommonDisplay): JsonElement =
    ProtocolJson.json.encodeToJsonElement(PlayerApiCommonDisplay.serializer(), display)

  private fun encode(audio: AudioState?) = buildJsonObject {
    put("volume", audio?.volume)
    put("muted", audio?.muted)
  }

  /**
   * Answers a host call from the page. Calls the media host handles are left
   * to it.
   */
  private fun onHost(m: PlayerApiHost) {
    // The media host answers the calls it takes, so returning here keeps them from being
    // answered twice.
    if (mediaHost.handle(m)) return
    val audio = platform.audio
    val display = platform.display

    when (m) {
      is PlayerApiHostDescribe -> {
        // This local copy of the property lets the null check hold for the rest of the
        // branch.
        val device = device
        if (device == null) {
          hostReply(m.id, unsupported = "The device is not known yet.")
          return
        }
        // Read when the device is described, so a rotation is reflected.
        val (width, height) = platform.facts.resolution()
        val result = buildJsonObject {
          put("device", buildJsonObject {
            put("id", device.deviceId)
            // Falls back to the generic Android player type.
            put("type", config.deviceType ?: DeviceTypeCatalog.ANDROID_PLAYER)
            put("shell", SHELL)
            put("shellVersion", platform.shellVersion)
            put("coreVersion", platform.coreVersion)
            // Omitted when this build does not know it.
            model()?.let { put("model", it) }
            put("resolution", buildJsonObject {
              put("width", width); put("height", height)
            })
            put("orientation", platform.facts.orientation())
          })
          put("timeZone", platform.clock.timeZone())
          put("locale", platform.clock.locale())
          put(
            "connection",
            if (nc?.status == Connection.Status.CONNECTED) "online" else "offline",
          )
          put("capabilities", buildJsonObject {
            put("audio", audio.supported)
            // Only said when there is audio without volume levels.
            if (audio.supported && !audio.levels) put("volume", false)
            put("display", buildJsonObject {
              put("power", display.canSetPower)
              put("brightness", display.canSetBrightness)
              put("rotation", display.canRotate)
            })
          })
          // Omitted when the media host has nothing to offer.
          mediaHost.capability()?.let { put("media", it) }
          put("ads", true)
        }
        hostReply(m.id, result)
      }
      is PlayerApiHostAdRequest -> adRequest(m)
      is PlayerApiHostTime -> {
        val now = Instant.now()
        val tz = platform.clock.timeZone()
        hostReply(
          m.id,
          buildJsonObject {
            put("iso", now.toString())
            put("epochMs", now.toEpochMilli())
            // The zone and its offset from UTC in minutes; 0 when the
            // zone cannot be read.
            put("timeZone", tz)
            put(
              "utcOffsetMinutes",
              runCatching {
                // For example, an offset of 19800 s gives 330 minutes. An unknown
                // zone id throws and yields 0.
                java.time.ZoneId.of(tz).rules.getOffset(now).totalSeconds / 60
              }.getOrDefault(0),
            )
            put("synced", false)
          },
        )
      }
      is PlayerApiHostGetAudio -> {
        if (!audio.supported) {
          hostReply(m.id, unsupported = "This device has no audio the player controls.")
        } else {
          hostReply(m.id, encode(audio.get()))
        }
      }
      is PlayerApiHostSetAudio -> {
        if (!audio.supported) {
          hostReply(m.id, unsupported = "This device has no audio the player controls.")
        } else {
          runCatching {
            audio.set(m.volume?.toInt(), m.muted)
          }.fold(
            { hostReply(m.id, encode(it)) },
            { hostReply(m.id, error = it.message ?: "The sound could not be set.") },
          )
        }
      }
      is PlayerApiHostGetDisplay ->
        hostReply(m.id, encode(display.get().let(::displayOf)))
      is PlayerApiHostSetDisplay -> {
        // Each change is checked alone, so the error names the one the
        // device cannot make.
        m.power?.let {
          // All three checks run before anything is changed, so a refused part leaves
          // the display as it was.
          if (!display.canSetPower) {
            return hostReply(m.id, unsupported = "This device cannot set the display's power.")
          }
        }
        m.brightness?.let {
          if (!display.canSetBrightness) {
            return hostReply(m.id, unsupported = "This device cannot set the display's brightness.")
          }
        }
        m.rotation?.let {
          if (!display.canRotate) {
            return hostReply(m.id, unsupported = "This device cannot turn its output.")
          }
        }
        // Rotation is applied before power and brightness.
        m.rotation?.let { display.rotate(it.toInt()) }
        runCatching {
          // A request that only rotates reads the state back instead of setting it.
          if (m.power == null && m.brightness == null) display.get()
          else display.set(
            m.power?.let { if (it == PlayerApiHostSetDisplayPower.On) "on" else "standby" },
            m.brightness?.toInt(),
          )
        }.fold(
          { hostReply(m.id, encode(it.let(::displayOf))) },
          { hostReply(m.id, error = it.message ?: "The display could not be set.") },
        )
      }
      is PlayerApiHostReady -> {
        // Control requests are refused until the page is ready; the
        // current state is sent to it now.
        controllerReady = true
        // The page has just become ready, so it is sent the current sensing, serial ports
        // and Bluetooth state.
        postSensing()
        postSerialPorts()
        postBleState()
      }
      is PlayerApiHostSerialWrite -> serialWrite(m)
      is PlayerApiHostSensors -> {
        relay.setReported(m.controllers)
        // A missing beacon list is passed on as an empty list.
        ble?.reported = m.beacons.orEmpty()
        sensorsChanged()
      }
      is PlayerApiHostBleWatch -> {
        val b = ble
        if (b == null) {
          hostReply(m.id, unsupported = "This device has no Bluetooth scanner.")
        } else {
          b.watch(m)
          // An empty object acknowledges the watch.
          hostReply(m.id, buildJsonObject {})
        }
      }
      is PlayerApiHostMcpReply -> mcpWaiting.remove(m.id)?.invoke(m.message)
      else -> {}
    }
  }

  /**
   * Passes a control request to the page's MCP and answers it with the page's
   * reply, or with an error when the page is not ready or does not answer
   * within two seconds. Requests without an id get no reply.
   */
  internal fun onControl(conn: Connection, msg: Message) {
    // A body that is not valid JSON or not an object becomes an empty object, so it has no id:
    // when the page is ready it is still posted to the page but gets no reply.
    val request = runCatching {
      ProtocolJson.json
        .parseToJsonElement(String(msg.data, Charsets.UTF_8))
        .jsonObject
    }.getOrDefault(buildJsonObject {})

    // A child of the caller's trace, sent back on the reply.
    val traceparent = Trace.child(
      msg.headers?.getFirst("traceparent"),
    )

    fun reply(r: JsonObject) {
      // Without a reply subject nothing is sent. A failed publish is ignored.
      val to = msg.replyTo ?: return
      // The header is added only when a child trace could be made.
      val h = if (traceparent == null) null
        else io.nats.client.impl.Headers().add("traceparent", traceparent)
      runCatching {
        conn.publish(to, h, r.toString().toByteArray(Charsets.UTF_8))
      }
    }

    fun fail(code: Int, message: String) = reply(buildJsonObject {
      put("jsonrpc", "2.0")
      // As in JSON-RPC, the error carries the request's id, or null when the request has
      // none.
      put("id", request["id"] ?: JsonNull)
      put("error", buildJsonObject {
        put("code", code)
        put("message", message)
      })
    })

    // This check comes before the id check, so a request without an id is also answered with
    // this error when a reply subject is given.
    if (!controllerReady) {
      fail(ERR_NOT_READY, "The player is not ready.")
      return
    }

    // The shell numbers requests with its own counter, so two callers that use the same
    // JSON-RPC id never share a waiter.
    val id = "ctl-${++mcpIds}"
    platform.page.post(ShellPageHost(PlayerApiHostMcp(id, request)))

    if ((request["id"] ?: JsonNull) == JsonNull) return // Nobody is waiting for this one.

    // Answered with an error unless the page replies first.
    val deadline = scope.launch {
      delay(2_000L)
      // The entry is gone once the page has replied, so the error is sent only while the
      // request is still waiting.
      if (mcpWaiting.remove(id) != null) {
        fail(ERR_DEADLINE, "The player did not answer within 2 s.")
      }
    }
    // Exactly one answer goes out. Whichever side removes this entry first answers, and the
    // other finds nothing to remove.
    mcpWaiting[id] = {
      deadline.cancel()
      reply(it)
    }
  }

  /**
   * Only a device whose config pairs counts as unpaired, and only until device info is known.
   */
  private fun unpaired() = config.pairs && device == null

  private fun settingsMay() = settingsAccess == ShellSettingsViewAccess.Open || settingsAccess == ShellSettingsViewAccess.Unlocked

  /**
   * Settings trigger: toggles the settings overlay.
   */
  fun settingsTrigger() {
    scope.launch {
      if (settingsAccess != null) closeSettings() else openSettings()
    }
  }

  /**
   * Settings trigger: opens the overlay on an unpaired device while it is closed.
   */
  fun settingsHeld() {
    scope.launch {
      if (settingsAccess == null && unpaired()) openSettings()
    }
  }

  /**
   * The access level is fixed when the overlay opens: unpaired opens freely, a set PIN asks for
   * it, otherwise the overlay stays locked.
   */
  private suspend fun openSettings() {
    val s = platform.settings ?: return
    val access = when {
      unpaired() -> ShellSettingsViewAccess.Open
      pins.set -> ShellSettingsViewAccess.Pin
      else -> ShellSettingsViewAccess.Locked
    }
    // Set before s.open() so a ShellSettingsReady following the opening finds an access level
    // instead of being ignored.
    settingsAccess = access
    settingsOpenings++
    s.open()
    // A locked overlay reports no Opened event and leaves the player alone, matching
    // closeSettings, which releases nothing for Locked.
    if (access == ShellSettingsViewAccess.Locked) return
    report(DeviceSettingsEventKind.Opened)
    holdPlayer()
  }

  private fun closeSettings() {
    settingsAccess?.let {
      // Cleared first, so a repeated close finds null and does nothing.
      settingsAccess = null
      platform.settings?.let { s ->
        s.close()
        // Every close withdraws system settings, so the next opening has them only once
        // Ready or an unlock grants them again.
        s.allowSystemSettings(false)
      }
      if (it != ShellSettingsViewAccess.Locked) {
        // An Open overlay reports Opened but never Closed; it still releases the player.
        if (it != ShellSettingsViewAccess.Open) report(DeviceSettingsEventKind.Closed)
        // Closing settings gives the player back.
        scope.launch { releasePlayer() }
      }
    }
  }

  internal suspend fun onSettings(m: ShellSettings) {
    val settings = platform.settings ?: return
    val access = settingsAccess ?: return
    val may = access == ShellSettingsViewAccess.Open || access == ShellSettingsViewAccess.Unlocked
    when (m) {
      ShellSettingsReady -> {
        if (may) settings.allowSystemSettings(true)
        settings.post(
          when (access) {
            ShellSettingsViewAccess.Locked -> ShellSettingsNotice("locked")
            ShellSettingsViewAccess.Pin -> {
              // A locked-out store shows no attempts; otherwise only the last few are shown.
              val attemptsLeft =
                if (pins.lockedUntil != null) 0L else pins.attemptsLeft.takeIf { it < ScreenPinStore.ATTEMPTS }?.toLong()
              ShellSettingsShow(
                ShellSettingsView(
                  ShellSettingsViewAccess.Pin,
                  attemptsLeft,
                  pins.lockedUntil?.let { Instant.ofEpochMilli(it).toString() },
                )
              )
            }
            else -> ShellSettingsShow(settingsViewNow())
          }
        )
        postSettingsSensors()
      }
      is ShellSettingsUnlock -> {
        if (access != ShellSettingsViewAccess.Pin) return
        // Captured before the check suspends, so a close and reopen during the check is
        // caught below.
        val openings = settingsOpenings
        val pin = pins.toCheck()
        val started = System.nanoTime()
        // No stored PIN always counts as wrong; the match runs off the caller's
        // dispatcher.
        val right = if (pin == null) false else withContext(Dispatchers.Default) { ShellSettingsRightCheck(m, pin).run() }
        platform.log("settings: the screen PIN checked in ${(System.nanoTime() - started) / 1_000_000L} ms")
        // Every guess is recorded even if its opening has since closed, so attempts count
        // toward lockout regardless.
        val answer = pins.record(pin, right)
        // Only the opening that asked may act on the answer.
        val current = settingsOpenings == openings && settingsAccess == ShellSettingsViewAccess.Pin
        when (answer) {
          PinAnswer.Right -> {
            if (!current) return
            settingsAccess = ShellSettingsViewAccess.Unlocked
            settings.allowSystemSettings(true)
            report(DeviceSettingsEventKind.Unlocked)
            settings.post(ShellSettingsUnlocked(settingsViewNow()))
            postSettingsSensors()
          }
          is PinAnswer.Wrong -> {
            val lockedUntil = answer.lockedUntil?.let { Instant.ofEpochMilli(it).toString() }
            if (lockedUntil != null) {
              report(DeviceSettingsEventKind.LockedOut, null, null, null, lockedUntil)
            } else {
              report(DeviceSettingsEventKind.Refused, null, null, answer.attemptsLeft.toLong())
            }
            if (current) settings.post(ShellSettingsRefused(answer.attemptsLeft.toLong(), lockedUntil))
          }
        }
      }
      is ShellSettingsSet -> {
        if (!may || m.setting != "proxy") return
        val proxy = m.proxy
        // The proxy is stored before it is applied, and a null proxy is stored as none.
        Deployments.rememberProxy(
          dataDir,
          proxy?.let {
            // An empty bypass list is kept as null.
            DeploymentFileNetworkProxy(proxyUrl(it.host, it.port), it.bypass?.takeIf { b -> b.isNotEmpty() })
          },
        )
        if (proxy == null) {
          Http.proxy = null
          // A failure to clear the system proxy is ignored; the Http proxy is already
          // cleared.
          runCatching { platform.clearGlobalProxy() }
        } else {
          applyProxy()
        }
        report(DeviceSettingsEventKind.Changed, DeviceSettingsEventSetting.Proxy)
        settings.post(ShellSettingsShow(settingsViewNow()))
        settings.post(ShellSettingsResult("proxy", null, true))
      }
      is ShellSettingsAction -> {
        if (may) runSettingsAction(settings, m.action)
      }
      ShellSettingsWifiScan -> {
        if (may && settings.canJoinWifi) postNetworks(settings)
      }
      is ShellSettingsWifiJoin -> {
        if (may && settings.canJoinWifi) joinWifi(settings, m)
      }
      ShellSettingsClose -> closeSettings()
      else -> {}
    }
  }

  /** Run an action asked for on the settings view, and answer it there. */
  private suspend fun runSettingsAction(
    view: SettingsView,
    action: ShellSettingsActionAction,
  ) {
    /** Answer the action that was asked, the way it was asked back. */
    fun answer(done: Boolean, failure: String? = null) {
      view.post(ShellSettingsResult(
        action = ShellSettingsResultAction.valueOf(action.name),
        ok = done,
        error = failure,
      ))
    }
    // Both enums must share constant names, since valueOf throws IllegalArgumentException on a
    // name it lacks. This runs before the try, so such a throw is never answered.
    val eventAction = DeviceSettingsEventAction.valueOf(action.name)
    try {
      when (action) {
        ShellSettingsActionAction.Sync -> {
          if (device == null) {
            answer(false, "This screen is not paired yet.")
            return
          }
          report(DeviceSettingsEventKind.Action, action = eventAction)
          syncNow()
        }
        ShellSettingsActionAction.Restart -> {
          report(DeviceSettingsEventKind.Action, action = eventAction)
          // Answer while the settings view still exists, because closeSettings and
          // reloadPage come next.
          answer(true)
          closeSettings()
          reloadPage()
          return
        }
        ShellSettingsActionAction.Reboot -> {
          if (!platform.canReboot) {
            answer(false, "This player cannot restart the box.")
            return
          }
          // A non-null result is the wait in seconds before another reboot is allowed;
          // null means this reboot was reserved.
          platform.reserveReboot()?.let { wait ->
            answer(false, "The box restarted a moment ago. It may restart again in $wait s.")
            return
          }
          report(DeviceSettingsEventKind.Action, action = eventAction)
          answer(true)
          // Send pending settings events, including the one just reported, before
          // platform.reboot.
          sendSettingsEvents()
          platform.reboot()
          return
        }
        ShellSettingsActionAction.Wifi -> {
          if (!view.openWifi()) {
            answer(false, "Wi-Fi is set by the operating system here.")
            return
          }
          report(DeviceSettingsEventKind.Action, action = eventAction)
        }
        ShellSettingsActionAction.DeploymentFile -> {
          // The same answer covers a paired screen and a file picker that did not open.
          if (!unpaired() || !view.pickDeploymentFile()) {
            answer(false, "A deployment file is used only before the screen is paired.")
            return
          }
          report(DeviceSettingsEventKind.Action, action = eventAction)
        }
        ShellSettingsActionAction.PairAgain -> {
          if (!config.pairs || device == null) {
            answer(false, "This screen is not paired.")
            return
          }
          report(DeviceSettingsEventKind.Action, action = eventAction)
          pairAgain()
          return
        }
      }
      // Only Sync, Wifi and DeploymentFile reach here; every other branch answers and
      // returns on its own.
      answer(true)
    } catch (e: Exception) {
      // Cancellation is rethrown so a cancelled coroutine stops instead of posting a failure
      // answer.
      if (e is CancellationException) throw e
      answer(false, e.message)
    }
  }

  /** Ask the box for the visible networks, and send them. */
  private suspend fun postNetworks(view: SettingsView) {
    val (networks, current) = withContext(Dispatchers.IO) { ShellPostNetworks(view).run() }
    // An empty list is a real scan result; only a null scan sets the message. A current name
    // that is empty or over 32 characters is dropped.
    view.post(ShellSettingsNetworks(
      networks = WifiList.of(networks.orEmpty()),
      current = current?.takeIf { it.isNotEmpty() && it.length <= 32 },
      message = "The box did not list the networks in range. Try again in a minute."
        .takeIf { networks == null },
    ))
  }

  /** Join a network and answer whether the screen got on it in time. */
  private suspend fun joinWifi(view: SettingsView, join: ShellSettingsWifiJoin) {
    /** Answer the join that was asked. */
    fun answer(joined: Boolean, failure: String? = null) {
      view.post(ShellSettingsResult(
        action = ShellSettingsResultAction.Wifi,
        ok = joined,
        error = failure,
      ))
    }
    // A passphrase must be present exactly when the network is not open.
    val open = join.security == ShellSettingsSecurity.Open
    if (open && join.password != null) {
      answer(false, "An open network takes no passphrase.")
      return
    }
    if (!open && join.password == null) {
      answer(false, "Enter the network's passphrase.")
      return
    }
    report(DeviceSettingsEventKind.Action, action = DeviceSettingsEventAction.Wifi)
    platform.log("settings: joining the Wi-Fi network ${join.ssid}")
    // Null means the box took the request; otherwise it holds the reason given.
    val rejected = withContext(Dispatchers.IO, JoinWifiAttempt(view, join))
    if (rejected != null) {
      platform.log("settings: the box did not take ${join.ssid}: $rejected")
      answer(false, rejected)
      return
    }
    val wait = view.wifiJoinWaitMs
    // Null on timeout and false both count as not joined. wait is in ms and is shown in whole
    // seconds, so 45500 shows as 45 s.
    val on = withTimeoutOrNull(wait, JoinWifiWatcher(join, view)) == true
    platform.log(
      if (on) "settings: on the Wi-Fi network ${join.ssid}"
      else "settings: not on ${join.ssid} after ${wait / 1000} s")
    answer(on,
      "The screen did not join ${join.ssid} within ${wait / 1000} s. The network it was on is still saved."
        .takeUnless { on })
    // Refresh the network list only while settings access is still held.
    view.takeIf { settingsAccess != null }?.let { postNetworks(it) }
  }

  /**
   * Settings are closed and events sent before page storage is cleared and the device is left.
   */
  private suspend fun pairAgain() {
    closeSettings()
    sendSettingsEvents()
    platform.settings?.clearPageStorage()
    leaveDevice()
    startPairing(null, Enrollment.None)
  }

  private fun report(
    kind: DeviceSettingsEventKind,
    setting: DeviceSettingsEventSetting? = null,
    action: DeviceSettingsEventAction? = null,
    attemptsLeft: Long? = null,
    lockedUntil: String? = null,
  ) {
    // Unpaired, only changes and actions are reported; paired, a device is needed.
    if (if (unpaired()) {
        kind != DeviceSettingsEventKind.Changed &&
          kind != DeviceSettingsEventKind.Action
      } else {
        device == null
      }
    ) return
    settingsEvents.add { sequence, timestamp ->
      DeviceSettingsEvent(
        0L,
        sequence,
        kind,
        timestamp,
        setting,
        action,
        attemptsLeft,
        lockedUntil,
      )
    }
    scope.launch { sendSettingsEvents() }
  }

  /** Flushes the settings event queue over NATS. */
  private suspend fun sendSettingsEvents(): Unit = settingsSending.withLock {
    // Without a connection or a device nothing is sent here.
    val client = nc ?: return@withLock
    val current = device ?: return@withLock
    settingsEvents.flush { event ->
      publishSettingsEvent(client, current, event)
    }
  }

  private suspend fun playerCall(name: String): JsonObject? {
    val current = device ?: return null
    if (!controllerReady) return null
    // Ids count up per shell: settings-1, settings-2, and so on.
    val id = "settings-${++mcpIds}"
    val reply = CompletableDeferred<JsonObject>()
    mcpWaiting[id] = { reply.complete(it) }
    platform.page.post(
      ShellPageHost(
        PlayerApiHostMcp(
          id,
          buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", "tools/call")
            putJsonObject("params") {
              put("name", name)
              putJsonObject("arguments") { }
              putJsonObject("_meta") {
                // This principal string is what releasePlayer compares against the
                // holder.
                put("tornenix/principal", "device:${current.deviceId}")
              }
            }
          },
        ),
      ),
    )
    // After 2000 ms without a reply the waiting entry is dropped and the call yields null, the
    // same as a failed call.
    val response = withTimeoutOrNull(2000) { ShellPlayerReply(reply).run() } ?: run {
      mcpWaiting.remove(id)
      return null
    }
    val result = response["result"] as? JsonObject ?: return null
    // A tool error is reported as null, the same as a missing reply.
    if ((result["isError"] as? JsonPrimitive)?.content == "true") return null
    // A successful reply without structured content still counts as success, so a pause with
    // no content sets heldBySettings.
    return result["structuredContent"] as? JsonObject ?: JsonObject(mapOf())
  }

  private suspend fun holdPlayer() {
    // This is cleared first so that a failed status or pause call leaves nothing for
    // releasePlayer to resume.
    heldBySettings = false
    val status = playerCall("player.status") ?: return
    // A player that is already held is left alone.
    if (status["held"] != null) return
    // Only a playing player is paused.
    if ((status["state"] as? JsonPrimitive)?.content != "playing") return
    heldBySettings = playerCall("player.pause") != null
  }

  private suspend fun releasePlayer() {
    if (!heldBySettings) return
    // This is cleared before any call, so a failed release is not tried again.
    heldBySettings = false
    val status = playerCall("player.status") ?: return
    val holder =
      (((status["held"] as? JsonObject)?.get("by") as? JsonObject)?.get("principal") as? JsonPrimitive)?.content
    // The player is resumed only while the hold still belongs to this device's principal; a
    // hold taken by another principal is left in place.
    if (holder != "device:${device?.deviceId}") return
    playerCall("player.play")
  }

  /**
   * Builds this device's current settings view from the live stores (identity, claim, content, connection, platform).
   * A `null` field means "no live reading", not a failure.
   */
  private fun settingsViewNow(): ShellSettingsView {
    val claim = store?.loadClaim()
    val settings = platform.settings
    // A failing sampler leaves sample null, which blanks free storage, network type and signal
    // strength rather than failing the view.
    val sample = runCatching { platform.samplers.sample(content.directory) }.getOrNull()
    val (width, height) = platform.facts.resolution()
    val display = runCatching { platform.display.get() }.getOrNull()
    // Audio is read only when the platform reports it supported. Otherwise, or on error,
    // volume is null.
    val audio = runCatching { platform.audio.takeIf { it.supported }?.get() }.getOrNull()
    val nc = this.nc
    // connectedSince is shown only while the status is CONNECTED, so a stale timestamp from an
    // earlier session never appears.
    val connected = nc != null && nc.status == Connection.Status.CONNECTED

    val remembered = Deployments.rememberedProxy(dataDir)
    val proxy: ShellSettingsProxy? = remembered?.let { r ->
      runCatching { URI(r.url) }.getOrNull()?.let { uri ->
        ShellSettingsProxy(
          host = uri.host.trim('[', ']'),
          port = if (uri.port > 0) uri.port.toLong() else 80L,
          bypass = r.bypass?.ifEmpty { null },
        )
      }
    }
    // Only an unlocked session reports Unlocked; anything else shows as Open.
    val access = if (settingsAccess == ShellSettingsViewAccess.Unlocked)
      ShellSettingsViewAccess.Unlocked
    else ShellSettingsViewAccess.Open

    // Place keeps at most the first 20 entries of the node path. deviceType defaults to
    // "android-player".
    val screen = ShellSettingsViewScreen(
      name = claim?.deviceName,
      organization = claim?.organization,
      place = claim?.node?.path?.take(20),
      deviceType = config.deviceType ?: DeviceTypeCatalog.ANDROID_PLAYER,
      deviceId = device?.deviceId,
      management = platform.management?.let {
        // An unrecognised management string maps to null, not to None. None is reported
        // only for the literal "none".
        when (it) {
          "device-owner" -> ShellSettingsViewScreenManagement.DeviceOwner
          "managed" -> ShellSettingsViewScreenManagement.Managed
          "vendor" -> ShellSettingsViewScreenManagement.Vendor
          "none" -> ShellSettingsViewScreenManagement.None
          else -> null
        }
      },
      pairedAt = claim?.claimedAt,
    )

    val connection = ShellSettingsViewConnection(
      connected = connected,
      since = if (connected) connectedSince?.let { Instant.ofEpochMilli(it).toString() } else null,
      server = config.servers.firstOrNull(),
      certificateEnds = identity?.let { Instant.ofEpochMilli(it.notAfter).toString() },
      renewsAt = identity?.let { Instant.ofEpochMilli(it.renewAfter).toString() },
      keyStore = identity?.key?.storage?.let { storage ->
        if (storage == "software") ShellSettingsViewConnectionKeyStore.Software else ShellSettingsViewConnectionKeyStore.Hardware
      } ?: ShellSettingsViewConnectionKeyStore.None,
    )

    // lastSyncAt stands in for appliedAt as well, and any recorded sync is reported as
    // "applied". The active manifest hash is cut to its first 8 characters.
    val content = ShellSettingsViewContent(
      manifest = active?.take(8),
      appliedAt = lastSyncAt,
      lastSync = lastSyncAt,
      syncResult = if (lastSyncAt != null) "applied" else null,
      verifyFailures = verifyFailures,
      heldBytes = this.content.contentBytes(),
      freeBytes = sample?.storageFreeBytes,
      budgetBytes = config.storage?.maxBytes,
    )

    val network = ShellSettingsViewNetwork(
      type = sample?.networkType?.let {
        // A network type that is present but unknown becomes Other. A missing sample or
        // type leaves the field null.
        when (it) {
          "wifi" -> ShellSettingsViewNetworkType.Wifi
          "ethernet" -> ShellSettingsViewNetworkType.Ethernet
          "cellular" -> ShellSettingsViewNetworkType.Cellular
          else -> ShellSettingsViewNetworkType.Other
        }
      },
      addresses = settings?.addresses()?.take(20),
      wifiSignalDbm = sample?.rssiDbm?.takeIf { sample?.networkType == "wifi" }?.toLong(),
      proxy = proxy,
    )

    // The sensing block: the mode and up to 8 sources with their state; null when the platform has no sensors.
    // If the sources cannot be listed, the list is empty.
    val sensing = platform.sensors?.let { sensors ->
      val mode = when (sensingMode) {
        DeviceStateImpressionsMode.Presence -> ShellSettingsViewSensingMode.Presence
        DeviceStateImpressionsMode.Attention -> ShellSettingsViewSensingMode.Attention
        null -> ShellSettingsViewSensingMode.Off
      }
      val sources = runCatching { sensors.sources() }.getOrDefault(emptyList()).take(8).map { s ->
        ShellSettingsSensingSource(
          kind = s.kind,
          state = when (s.state) {
            PlayerApiHostSensingSourceState.Running -> ShellSettingsSensingSourceState.Running
            PlayerApiHostSensingSourceState.Stopped -> ShellSettingsSensingSourceState.Stopped
            PlayerApiHostSensingSourceState.Failed -> ShellSettingsSensingSourceState.Failed
          },
          problem = s.problem?.take(200),
        )
      }
      ShellSettingsViewSensing(mode, sources)
    }

    // shownSince is the instant this view is built.
    val displayView = ShellSettingsViewDisplay(
      width = width.toLong(),
      height = height.toLong(),
      brightness = display?.brightness?.toLong(),
      volume = audio?.volume?.toLong(),
      shownSince = Instant.now().toString(),
      timeZone = platform.clock.timeZone(),
      locale = platform.clock.locale(),
    )

    val versions = ShellSettingsViewVersions(
      shell = SHELL,
      shellVersion = platform.shellVersion,
      core = platform.coreVersion,
      webView = settings?.webViewVersion,
      os = settings?.osVersion,
    )

    val wifiOpen = settings?.canWifi == true
    // deploymentFile is offered only while the device is unpaired and the platform can
    // take a deployment file. Pairing again needs both pairing support in config and a known
    // device.
    val can = ShellSettingsViewCan(
      proxy = true,
      wifi = wifiOpen,
      wifiJoin = settings?.canJoinWifi == true,
      deploymentFile = unpaired() && settings?.canDeploymentFile == true,
      sync = device != null,
      restart = true,
      reboot = platform.canReboot,
      pairAgain = config.pairs && device != null,
    )

    return ShellSettingsView(
      access = access,
      screen = screen,
      connection = connection,
      content = content,
      network = network,
      display = displayView,
      sensing = sensing,
      versions = versions,
      can = can,
    )
  }

  /** Formats a proxy URL as `http://host:port`, bracketing an IPv6 host. */
  private fun proxyUrl(host: String, port: Long): String = "http://${if (host.contains(':') && !host.startsWith("[")) "[$host]" else host}:$port"

  // ─── telemetry ──────────────────────────────────────────────────────────

  /**
   * Publishes one heartbeat on `tel.dev.<deviceId>.heartbeat` and returns its timestamp, or null
   * when there is no device or no connected broker.
   */
  fun heartbeat(): String? {
    val nc = this.nc ?: return null
    val device = this.device ?: return null
    if (nc.status != Connection.Status.CONNECTED) return null
    // A failing sampler falls back to an empty Sample so the heartbeat is still sent.
    val sample = runCatching { platform.samplers.sample(content.directory) }.getOrDefault(Sample())
    val state = runCatching { platform.display.get() }.getOrNull()
    val now = Instant.now().toString()
    // getAndSet clears the sample, so each latency reading goes out in one heartbeat only;
    // heartbeats sent before the next reading completes carry no latency.
    val latency = latencyMs.getAndSet(null)
    val rate = content.rate.take()
    val tenantId = device.tenantId
    val deviceId = device.deviceId
    // Incremented only once a heartbeat is being built; the early returns above leave it
    // unchanged.
    val sequence = ++seq
    // Integer division truncates, e.g. 125,900 ms is reported as 125 s.
    val uptimeSec = (System.currentTimeMillis() - startedAt) / 1000L
    val storage = TelemetryHeartbeatStorage(
      sample.storageTotalBytes,
      sample.storageFreeBytes,
      content.blobCount().toLong(),
      content.contentBytes(),
    )
    // The network block is omitted when type, latency and rate are all null; a signal strength
    // alone does not include it.
    val network = if (sample.networkType == null && latency == null && rate == null) {
      null
    } else {
      val type = when (sample.networkType) {
        null -> null
        "wifi" -> TelemetryHeartbeatNetworkType.Wifi
        "cellular" -> TelemetryHeartbeatNetworkType.Cellular
        "ethernet" -> TelemetryHeartbeatNetworkType.Ethernet
        else -> TelemetryHeartbeatNetworkType.Other
      }
      TelemetryHeartbeatNetwork(type, sample.rssiDbm?.toLong(), latency, rate)
    }
    val display = state?.let {
      TelemetryHeartbeatDisplay(
        power = when (it.power) {
          "on" -> TelemetryHeartbeatDisplayPower.On
          "standby" -> TelemetryHeartbeatDisplayPower.Standby
          else -> TelemetryHeartbeatDisplayPower.Unknown
        },
        brightness = it.brightness?.toDouble(),
      )
    }
    val battery = if (sample.batteryPct == null && sample.batteryCharging == null) {
      null
    } else {
      TelemetryHeartbeatBattery(sample.batteryPct, sample.batteryCharging)
    }
    // Unrecognised management values are reported as null.
    val management = when (platform.management) {
      "device-owner" -> TelemetryHeartbeatPlayerManagement.DeviceOwner
      "vendor" -> TelemetryHeartbeatPlayerManagement.Vendor
      "none" -> TelemetryHeartbeatPlayerManagement.None
      "managed" -> TelemetryHeartbeatPlayerManagement.Managed
      else -> null
    }
    val player = TelemetryHeartbeatPlayer(
      TelemetryHeartbeatPlayerShell.Android,
      platform.shellVersion,
      platform.coreVersion,
      management,
      platform.shellBuild,
      platform.shellCommit,
    )
    val active = this.active
    // a pending manifest is only reported while it differs from the active one
    val manifest = TelemetryHeartbeatManifest(
      active,
      pending?.takeIf { it != active },
      lastSyncAt,
      verifyFailures,
    )
    // A null relay list counts as empty, and the field is null rather than an empty list when
    // nothing is attached.
    val peripherals = ((relay.peripherals() ?: emptyList()) + listOfNotNull(ble?.peripheral()))
      .takeIf { it.isNotEmpty() }
    val emergency = emergencyReport?.let {
      TelemetryHeartbeatEmergency(it.held, it.shown, it.refused)
    }
    val heartbeat = TelemetryHeartbeat(
      0L, tenantId, deviceId, now, sequence, uptimeSec, sample.cpuPct, sample.memPct, sample.tempC,
      storage, network, display, battery, player, manifest, peripherals,
      emergency = emergency,
    )
    // Publish failures are swallowed; the sequence number is still consumed and the timestamp
    // still returned.
    runCatching {
      nc.publish(
        "tel.dev." + device.deviceId + ".heartbeat",
        ProtocolJson.json.encodeToString(TelemetryHeartbeat.serializer(), heartbeat)
          .toByteArray(Charsets.UTF_8),
      )
    }
    // Measured after publishing, so this heartbeat carries the previous reading and the new
    // one feeds the next.
    measureLatency(nc)
    return now
  }

  /** Measures the broker round trip once at a time; the result feeds the next heartbeat. */
  private fun measureLatency(conn: Connection) {
    // Only one round-trip probe runs at a time; heartbeats sent while one is in flight skip
    // measuring.
    if (!measuringLatency.compareAndSet(false, true)) return
    scope.launch(Dispatchers.IO) {
      try {
        // On timeout no value is stored, and the next heartbeat reports no latency.
        val rtt = withTimeoutOrNull(LATENCY_BOUND_MS, RttMeasurement(conn))
        // The reading is dropped if the connection was replaced during the probe, so it
        // never describes a different broker session.
        if (rtt != null && nc === conn) {
          // Nanoseconds to whole milliseconds, e.g. 12,600,000 ns becomes 12.6 and
          // rounds to 13.0.
          latencyMs.set(Math.round(rtt.toNanos() / 1e6).toDouble())
        }
      } finally {
        // Cleared in finally so a thrown or timed-out probe cannot block later
        // measurements.
        measuringLatency.set(false)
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

/** The page is not ready to take a control request. */
private const val ERR_NOT_READY = -32002

/** The page did not answer a control request in time. */
private const val ERR_DEADLINE = -32001
