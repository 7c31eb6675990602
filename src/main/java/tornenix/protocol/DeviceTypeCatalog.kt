/*
 * Holds the device-type keys and two catalogue documents as ready-made JSON text: a telemetry
 * field vocabulary and one capability profile per device type. The profiles array follows the same
 * order as keys, which is alphabetical by key value, so profile i belongs to keys[i]. Each
 * profile's telemetry array uses keys from the vocabulary. The deviceType values inside the JSON
 * are written out as literal text rather than built from the constants, so renaming a key means
 * editing the constant, its place in keys and its profile text together. Nothing here parses or
 * checks the JSON.
 */
package tornenix.protocol

/**
 * The device types and their capability profiles, kept as the catalogue's wire JSON.
 */
public object DeviceTypeCatalog {
  /**
   * Its profile is the only one whose layout basis is "measured" rather than "estimated". Its
   * budget of 60 elements, 12 animated, 4 playlists and 2 decoders is exactly double the signage
   * stick's 30, 6, 2 and 1. It sends a heartbeat every 30 seconds and is counted offline after 90,
   * which is three missed beats. Its telemetry adds battery.pct and battery.charging to the common
   * player set.
   */
  public const val ANDROID_PLAYER: String = "android-player"
  /**
   * This profile and the Android one are the only ones that list battery.charging. Its codec list
   * is the Android set (h264, hevc, vp9) plus av1. Its budget is 120 elements, 24 animated, 8
   * playlists and 4 decoders. Its telemetry carries shellBuild and shellCommit but not
   * player.management.
   */
  public const val WINDOWS_PLAYER: String = "windows-player"
  /**
   * Its profile matches the Windows one except for two things. Its codecs are h264, vp9 and av1
   * with no hevc, and its telemetry has no battery fields. Like Windows, it lists shellBuild and
   * shellCommit but not player.management.
   */
  public const val LINUX_PLAYER: String = "linux-player"
  /**
   * This is the only profile with GPIO pins, 8 of them, and its codecs are limited to h264 and
   * hevc. Its inference is "none", and its media block sets animates to false. Its telemetry keeps
   * player.management but leaves out shellBuild and shellCommit, the opposite of the Linux and
   * Windows profiles.
   */
  public const val BRIGHTSIGN_PLAYER: String = "brightsign-player"
  /**
   * This is the only display profile with both touch and serial set to false. Its budget of 30
   * elements, 6 animated, 2 playlists and 1 decoder is half the Android player's, and its basis is
   * "estimated". Its telemetry is the Android list without the two battery fields.
   */
  public const val AMAZON_SIGNAGE_STICK: String = "amazon-signage-stick"
  /**
   * Its profile has class "virtual", liveness kind "none" and control channel "none". Its
   * telemetry array is empty, and portrait is its only orientation. It has no maxResolution,
   * videoCodecs, peripherals or layouts entries. Code that reads the profiles must therefore treat
   * those keys as optional.
   */
  public const val QR_VIRTUAL: String = "qr-virtual"
  /**
   * This is the only profile with sleeping liveness: a wakeIntervalS of 900 plus a graceS of 300,
   * with 900 repeated as a top-level wakeIntervalS. It renders only images, up to 2560 by 1440, in
   * the epaper-color palette. It is controlled through "vendor-api". Its budget sets animated and
   * decoders to 0, and it has no media block.
   */
  public const val EPAPER_ACE: String = "epaper-ace"
  /**
   * Its profile has class "beacon" and rendering ["none"]. It sends a heartbeat every 300 seconds
   * and is counted offline after 900, again three missed beats. It has no layouts, resolution or
   * orientations. Its four telemetry keys are battery.pct and the three beacon.* fields, and it is
   * the only profile that lists those beacon.* fields.
   */
  public const val BLE_BEACON: String = "ble-beacon"

  /** Every device type key, in catalogue order. */
  public val keys: List<String> =
      listOf(
          AMAZON_SIGNAGE_STICK,
          ANDROID_PLAYER,
          BLE_BEACON,
          BRIGHTSIGN_PLAYER,
          EPAPER_ACE,
          LINUX_PLAYER,
          QR_VIRTUAL,
          WINDOWS_PLAYER)

  /**
   * The telemetry field vocabulary: each field's key, kind, unit, roll-up and description, as
   * compact JSON.
   */
  public const val FIELDS_JSON: String =
      "{\"v\":0,\"fields\":[" +
          "{\"key\":\"uptimeS\",\"kind\":\"counter\",\"unit\":\"seconds\",\"rollup\":\"last\",\"description\":\"Seconds since the device started.\"}," +
          "{\"key\":\"cpuPct\",\"kind\":\"gauge\",\"unit\":\"percent\",\"rollup\":\"avg\",\"description\":\"CPU use.\"}," +
          "{\"key\":\"memPct\",\"kind\":\"gauge\",\"unit\":\"percent\",\"rollup\":\"avg\",\"description\":\"Memory use.\"}," +
          "{\"key\":\"tempC\",\"kind\":\"gauge\",\"unit\":\"celsius\",\"rollup\":\"max\",\"description\":\"Device temperature.\"}," +
          "{\"key\":\"storage.totalBytes\",\"kind\":\"gauge\",\"unit\":\"bytes\",\"rollup\":\"last\",\"description\":\"Storage for content.\"}," +
          "{\"key\":\"storage.freeBytes\",\"kind\":\"gauge\",\"unit\":\"bytes\",\"rollup\":\"min\",\"description\":\"Free storage for content.\"}," +
          "{\"key\":\"storage.blobCount\",\"kind\":\"gauge\",\"unit\":\"count\",\"rollup\":\"last\",\"description\":\"Content files held.\"}," +
          "{\"key\":\"storage.contentBytes\",\"kind\":\"gauge\",\"unit\":\"bytes\",\"rollup\":\"last\",\"description\":\"What the content store holds.\"}," +
          "{\"key\":\"network.type\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"Ethernet, Wi-Fi, cellular or other.\"}," +
          "{\"key\":\"network.rssiDbm\",\"kind\":\"gauge\",\"unit\":\"dbm\",\"rollup\":\"avg\",\"description\":\"Wireless signal strength.\"}," +
          "{\"key\":\"network.latencyMs\",\"kind\":\"gauge\",\"unit\":\"milliseconds\",\"rollup\":\"avg\",\"description\":\"Round trip to the cloud.\"}," +
          "{\"key\":\"network.throughputKbps\",\"kind\":\"gauge\",\"unit\":\"kbps\",\"rollup\":\"avg\",\"description\":\"Measured download rate.\"}," +
          "{\"key\":\"display.power\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"Whether the screen is on, off or in standby.\"}," +
          "{\"key\":\"display.input\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The screen's selected input.\"}," +
          "{\"key\":\"display.brightness\",\"kind\":\"gauge\",\"unit\":\"percent\",\"rollup\":\"avg\",\"description\":\"Screen brightness.\"}," +
          "{\"key\":\"battery.pct\",\"kind\":\"gauge\",\"unit\":\"percent\",\"rollup\":\"min\",\"description\":\"Battery charge.\"}," +
          "{\"key\":\"battery.charging\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"Whether the battery is charging.\"}," +
          "{\"key\":\"player.shell\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"Which player shell runs.\"}," +
          "{\"key\":\"player.shellVersion\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The shell's version.\"}," +
          "{\"key\":\"player.coreVersion\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The player core's version.\"}," +
          "{\"key\":\"player.management\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"How much of the box the player controls: device-owner (also a Universal player in its kiosk, or BrightSign's locked alpha), managed (by another app), none, or vendor (the maker's service; ADR 0096).\"}," +
          "{\"key\":\"player.shellBuild\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The shell's build number, which rises with every CI build: Android's version code (WP-0045), or the Universal player's CI run (WP-0140).\"}," +
          "{\"key\":\"player.shellCommit\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The commit CI built the shell from (WP-0045).\"}," +
          "{\"key\":\"manifest.active\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The manifest the device plays.\"}," +
          "{\"key\":\"manifest.pending\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"A manifest the device is fetching.\"}," +
          "{\"key\":\"manifest.lastSyncAt\",\"kind\":\"time\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"When the device last synced its content.\"}," +
          "{\"key\":\"manifest.verifyFailures\",\"kind\":\"counter\",\"unit\":\"count\",\"rollup\":\"max\",\"description\":\"Manifests or files that failed verification.\"}," +
          "{\"key\":\"emergency.held\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The emergency messages the player holds, verified, by id (at most 20; WP-0139).\"}," +
          "{\"key\":\"emergency.shown\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The emergency messages in force that it shows, by id (at most 20).\"}," +
          "{\"key\":\"emergency.refused\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The emergency messages it refused (a bad signature, an untrusted key, another tenant), by id (at most 20).\"}," +
          "{\"key\":\"epaper.nextWakeAt\",\"kind\":\"time\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"When the device will next check in.\"}," +
          "{\"key\":\"epaper.model\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The display's model.\"}," +
          "{\"key\":\"epaper.firmwareVersion\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The display's firmware version.\"}," +
          "{\"key\":\"beacon.txPowerDbm\",\"kind\":\"gauge\",\"unit\":\"dbm\",\"rollup\":\"last\",\"description\":\"Transmit power.\"}," +
          "{\"key\":\"beacon.advertIntervalMs\",\"kind\":\"gauge\",\"unit\":\"milliseconds\",\"rollup\":\"last\",\"description\":\"Advertising interval.\"}," +
          "{\"key\":\"beacon.gatewayId\",\"kind\":\"state\",\"unit\":\"none\",\"rollup\":\"last\",\"description\":\"The device that heard the beacon.\"}" +
          "]}"

  /**
   * Each device type's capability profile, in catalogue order, as compact JSON.
   */
  public const val PROFILES_JSON: String =
      "[" +
          "{\"deviceType\":\"amazon-signage-stick\"," +
          "\"class\":\"display\"," +
          "\"availability\":\"available\"," +
          "\"liveness\":{\"kind\":\"heartbeat\",\"heartbeatIntervalS\":30,\"offlineAfterS\":90}," +
          "\"rendering\":[\"video\",\"image\",\"interactive\",\"html\"]," +
          "\"videoCodecs\":[\"h264\",\"hevc\",\"vp9\"]," +
          "\"maxResolution\":{\"width\":3840,\"height\":2160}," +
          "\"orientations\":[\"landscape\",\"portrait\"]," +
          "\"touch\":false," +
          "\"audio\":true," +
          "\"colorPalette\":\"full\"," +
          "\"peripherals\":{\"serial\":false,\"gpioPins\":0,\"ble\":true}," +
          "\"inference\":\"small\"," +
          "\"controlChannel\":\"nats-tcp\"," +
          "\"telemetry\":[\"uptimeS\",\"cpuPct\",\"memPct\",\"tempC\",\"storage.totalBytes\",\"storage.freeBytes\",\"storage.blobCount\",\"storage.contentBytes\",\"network.type\",\"network.rssiDbm\",\"network.latencyMs\",\"network.throughputKbps\",\"display.power\",\"display.input\",\"display.brightness\",\"player.shell\",\"player.shellVersion\",\"player.coreVersion\",\"player.management\",\"player.shellBuild\",\"player.shellCommit\",\"manifest.active\",\"manifest.pending\",\"manifest.lastSyncAt\",\"manifest.verifyFailures\",\"emergency.held\",\"emergency.shown\",\"emergency.refused\"]," +
          "\"layouts\":{\"budget\":{\"elements\":30,\"animated\":6,\"playlists\":2,\"decoders\":1}," +
          "\"media\":{\"layers\":2,\"animates\":true,\"clip\":\"rect\"}," +
          "\"measured\":\"Not measured: half the DN84 budget (android-player), as the stick is weaker. WP-0096 part g measures it on a stick with the frame capture.\"," +
          "\"basis\":\"estimated\"}}," +
          "{\"deviceType\":\"android-player\"," +
          "\"class\":\"display\"," +
          "\"availability\":\"available\"," +
          "\"liveness\":{\"kind\":\"heartbeat\",\"heartbeatIntervalS\":30,\"offlineAfterS\":90}," +
          "\"rendering\":[\"video\",\"image\",\"interactive\",\"html\"]," +
          "\"videoCodecs\":[\"h264\",\"hevc\",\"vp9\"]," +
          "\"maxResolution\":{\"width\":3840,\"height\":2160}," +
          "\"orientations\":[\"landscape\",\"portrait\"]," +
          "\"touch\":true," +
          "\"audio\":true," +
          "\"colorPalette\":\"full\"," +
          "\"peripherals\":{\"serial\":true,\"gpioPins\":0,\"ble\":true}," +
          "\"inference\":\"small\"," +
          "\"controlChannel\":\"nats-tcp\"," +
          "\"telemetry\":[\"uptimeS\",\"cpuPct\",\"memPct\",\"tempC\",\"storage.totalBytes\",\"storage.freeBytes\",\"storage.blobCount\",\"storage.contentBytes\",\"network.type\",\"network.rssiDbm\",\"network.latencyMs\",\"network.throughputKbps\",\"display.power\",\"display.input\",\"display.brightness\",\"player.shell\",\"player.shellVersion\",\"player.coreVersion\",\"player.management\",\"player.shellBuild\",\"player.shellCommit\",\"manifest.active\",\"manifest.pending\",\"manifest.lastSyncAt\",\"manifest.verifyFailures\",\"emergency.held\",\"emergency.shown\",\"emergency.refused\",\"battery.pct\",\"battery.charging\"]," +
          "\"layouts\":{\"budget\":{\"elements\":60,\"animated\":12,\"playlists\":4,\"decoders\":2}," +
          "\"media\":{\"layers\":2,\"animates\":true,\"clip\":\"rect\"}," +
          "\"measured\":\"WP-0068 part d, Giada DN84 (RK3576), 4 Oct 2026: every figure at its limit, 69/69 swaps clean at 57.5 fps. Cheaper boxes not measured (the RK3288W animated at ~30 fps).\"," +
          "\"basis\":\"measured\"}}," +
          "{\"deviceType\":\"ble-beacon\"," +
          "\"class\":\"beacon\"," +
          "\"availability\":\"planned\"," +
          "\"liveness\":{\"kind\":\"heartbeat\",\"heartbeatIntervalS\":300,\"offlineAfterS\":900}," +
          "\"rendering\":[\"none\"]," +
          "\"inference\":\"none\"," +
          "\"controlChannel\":\"none\"," +
          "\"telemetry\":[\"battery.pct\",\"beacon.txPowerDbm\",\"beacon.advertIntervalMs\",\"beacon.gatewayId\"]}," +
          "{\"deviceType\":\"brightsign-player\"," +
          "\"class\":\"display\"," +
          "\"availability\":\"planned\"," +
          "\"liveness\":{\"kind\":\"heartbeat\",\"heartbeatIntervalS\":30,\"offlineAfterS\":90}," +
          "\"rendering\":[\"video\",\"image\",\"interactive\",\"html\"]," +
          "\"videoCodecs\":[\"h264\",\"hevc\"]," +
          "\"maxResolution\":{\"width\":3840,\"height\":2160}," +
          "\"orientations\":[\"landscape\",\"portrait\"]," +
          "\"touch\":true," +
          "\"audio\":true," +
          "\"colorPalette\":\"full\"," +
          "\"peripherals\":{\"serial\":true,\"gpioPins\":8,\"ble\":true}," +
          "\"inference\":\"none\"," +
          "\"controlChannel\":\"nats-tcp\"," +
          "\"telemetry\":[\"uptimeS\",\"cpuPct\",\"memPct\",\"tempC\",\"storage.totalBytes\",\"storage.freeBytes\",\"storage.blobCount\",\"storage.contentBytes\",\"network.type\",\"network.rssiDbm\",\"network.latencyMs\",\"network.throughputKbps\",\"display.power\",\"display.input\",\"display.brightness\",\"player.shell\",\"player.shellVersion\",\"player.coreVersion\",\"player.management\",\"manifest.active\",\"manifest.pending\",\"manifest.lastSyncAt\",\"manifest.verifyFailures\",\"emergency.held\",\"emergency.shown\",\"emergency.refused\"]," +
          "\"layouts\":{\"budget\":{\"elements\":120,\"animated\":24,\"playlists\":8,\"decoders\":4}," +
          "\"media\":{\"layers\":2,\"animates\":false,\"clip\":\"rect\"}," +
          "\"measured\":\"provisional\"," +
          "\"basis\":\"estimated\"}}," +
          "{\"deviceType\":\"epaper-ace\"," +
          "\"class\":\"epaper\"," +
          "\"availability\":\"planned\"," +
          "\"liveness\":{\"kind\":\"sleeping\",\"wakeIntervalS\":900,\"graceS\":300}," +
          "\"rendering\":[\"image\"]," +
          "\"maxResolution\":{\"width\":2560,\"height\":1440}," +
          "\"orientations\":[\"landscape\",\"portrait\"]," +
          "\"touch\":false," +
          "\"audio\":false," +
          "\"colorPalette\":\"epaper-color\"," +
          "\"wakeIntervalS\":900," +
          "\"inference\":\"none\"," +
          "\"controlChannel\":\"vendor-api\"," +
          "\"telemetry\":[\"battery.pct\",\"network.rssiDbm\",\"network.latencyMs\",\"epaper.nextWakeAt\",\"epaper.model\",\"epaper.firmwareVersion\"]," +
          "\"layouts\":{\"budget\":{\"elements\":40,\"animated\":0,\"playlists\":2,\"decoders\":0}," +
          "\"measured\":\"provisional: ePaper draws stills, so nothing animates or decodes\"," +
          "\"basis\":\"estimated\"}}," +
          "{\"deviceType\":\"linux-player\"," +
          "\"class\":\"display\"," +
          "\"availability\":\"planned\"," +
          "\"liveness\":{\"kind\":\"heartbeat\",\"heartbeatIntervalS\":30,\"offlineAfterS\":90}," +
          "\"rendering\":[\"video\",\"image\",\"interactive\",\"html\"]," +
          "\"videoCodecs\":[\"h264\",\"vp9\",\"av1\"]," +
          "\"maxResolution\":{\"width\":3840,\"height\":2160}," +
          "\"orientations\":[\"landscape\",\"portrait\"]," +
          "\"touch\":true," +
          "\"audio\":true," +
          "\"colorPalette\":\"full\"," +
          "\"peripherals\":{\"serial\":true,\"gpioPins\":0,\"ble\":true}," +
          "\"inference\":\"small\"," +
          "\"controlChannel\":\"nats-tcp\"," +
          "\"telemetry\":[\"uptimeS\",\"cpuPct\",\"memPct\",\"tempC\",\"storage.totalBytes\",\"storage.freeBytes\",\"storage.blobCount\",\"storage.contentBytes\",\"network.type\",\"network.rssiDbm\",\"network.latencyMs\",\"network.throughputKbps\",\"display.power\",\"display.input\",\"display.brightness\",\"player.shell\",\"player.shellVersion\",\"player.coreVersion\",\"player.shellBuild\",\"player.shellCommit\",\"manifest.active\",\"manifest.pending\",\"manifest.lastSyncAt\",\"manifest.verifyFailures\",\"emergency.held\",\"emergency.shown\",\"emergency.refused\"]," +
          "\"layouts\":{\"budget\":{\"elements\":120,\"animated\":24,\"playlists\":8,\"decoders\":4}," +
          "\"measured\":\"provisional\"," +
          "\"basis\":\"estimated\"}}," +
          "{\"deviceType\":\"qr-virtual\"," +
          "\"class\":\"virtual\"," +
          "\"availability\":\"planned\"," +
          "\"liveness\":{\"kind\":\"none\"}," +
          "\"rendering\":[\"video\",\"image\",\"interactive\",\"html\"]," +
          "\"orientations\":[\"portrait\"]," +
          "\"touch\":true," +
          "\"audio\":true," +
          "\"colorPalette\":\"full\"," +
          "\"inference\":\"none\"," +
          "\"controlChannel\":\"none\"," +
          "\"telemetry\":[]}," +
          "{\"deviceType\":\"windows-player\"," +
          "\"class\":\"display\"," +
          "\"availability\":\"planned\"," +
          "\"liveness\":{\"kind\":\"heartbeat\",\"heartbeatIntervalS\":30,\"offlineAfterS\":90}," +
          "\"rendering\":[\"video\",\"image\",\"interactive\",\"html\"]," +
          "\"videoCodecs\":[\"h264\",\"hevc\",\"vp9\",\"av1\"]," +
          "\"maxResolution\":{\"width\":3840,\"height\":2160}," +
          "\"orientations\":[\"landscape\",\"portrait\"]," +
          "\"touch\":true," +
          "\"audio\":true," +
          "\"colorPalette\":\"full\"," +
          "\"peripherals\":{\"serial\":true,\"gpioPins\":0,\"ble\":true}," +
          "\"inference\":\"small\"," +
          "\"controlChannel\":\"nats-tcp\"," +
          "\"telemetry\":[\"uptimeS\",\"cpuPct\",\"memPct\",\"tempC\",\"storage.totalBytes\",\"storage.freeBytes\",\"storage.blobCount\",\"storage.contentBytes\",\"network.type\",\"network.rssiDbm\",\"network.latencyMs\",\"network.throughputKbps\",\"display.power\",\"display.input\",\"display.brightness\",\"player.shell\",\"player.shellVersion\",\"player.coreVersion\",\"player.shellBuild\",\"player.shellCommit\",\"manifest.active\",\"manifest.pending\",\"manifest.lastSyncAt\",\"manifest.verifyFailures\",\"emergency.held\",\"emergency.shown\",\"emergency.refused\",\"battery.pct\",\"battery.charging\"]," +
          "\"layouts\":{\"budget\":{\"elements\":120,\"animated\":24,\"playlists\":8,\"decoders\":4}," +
          "\"measured\":\"provisional\"," +
          "\"basis\":\"estimated\"}}" +
          "]"
}
