package ai.tornenix.shell

import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tornenix.protocol.DeviceJobEventErrorCode
import tornenix.protocol.RpcDeviceRecordParams
import tornenix.protocol.RpcDeviceRecordParamsResolution
import tornenix.protocol.RpcDeviceScreenshotParams
import tornenix.protocol.RpcDeviceScreenshotParamsFormat
import tornenix.protocol.ShellPageFrame
import tornenix.protocol.ShellPageIdentify

class Shell(
  private val config: ShellConfig,
) {
  private val platform: Platform = currentPlatform()

  private var device: DeviceInfo? = null

  // The running identify: the name shown and the moment it ends.
  private var identifying: Pair<String, Long>? = null
  private var pageReady = false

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
        name = name,
        deviceId = info.deviceId,
        seconds = maxOf(1L, (left / 1000.0).roundToLong()),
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
      RpcDeviceRecordParamsResolution.Resolution720p -> "720p"
      RpcDeviceRecordParamsResolution.Resolution1080p -> "1080p"
      else -> "native"
    }

    // Unlike a screenshot, this instant is when recording starts.
    val capturedAt = Instant.now().toString()
    val recording = try {
      withContext(Dispatchers.IO) { operations.record(p, resolution) }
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
}
