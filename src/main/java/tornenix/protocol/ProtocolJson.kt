/*
 * Holds the two kotlinx.serialization Json instances used for protocol models, plus lookup tables
 * keyed by schema root names such as "layout" or "rpc-empty-params". A caller picks the right Json
 * through forSchema and can fetch the matching serializer from rootSerializers by the same name,
 * then decode with that pair. The two configurations differ in one setting only: deviceRead starts
 * from json's settings and then accepts unknown keys. forSchema checks only deviceReadSchemas and
 * never consults rootSerializers, so any name outside that set, including an unrecognised one,
 * gets the strict json.
 */
package tornenix.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Shared kotlinx.serialization [Json] configuration for protocol models.
 */
object ProtocolJson {
    /** Json for protocol serialization. */
    val json: Json = Json {
        // A null property is left out of the encoded output rather than written as null, and on
        // decode a missing nullable property reads as null. For example, with encodeDefaults
        // below, PlaylistEntryTransition(Cut, null) encodes as {"type":"cut"}, and that same text
        // decodes back to a null durationMs.
        explicitNulls = false
        // A property whose value equals its declared default is left out of the output, so
        // decoders must rely on the same defaults. Only this instance and deviceRead share this
        // setting, because deviceRead copies it from here.
        encodeDefaults = false
        // Strict decoding: any property the target class does not declare makes decoding throw a
        // SerializationException instead of being skipped. This applies to every schema name that
        // is not listed in deviceReadSchemas.
        ignoreUnknownKeys = false
    }

    /**
     * Lenient variant of [json] for "read" payloads:
     * identical except unknown properties are ignored instead of rejected.
     */
    val deviceRead: Json = Json(from = json) {
        // This is the only setting that differs from json, because Json(from = json) copies the
        // other settings first. With it, a payload such as {"type":"cut","extra":1} decodes
        // without an error and the extra key is dropped. With json, the same payload throws.
        ignoreUnknownKeys = true
    }

    /** Schema root names that are parsed with [deviceRead]. */
    val deviceReadSchemas: Set<String> = setOf(
        "ad-decision",
        "campaign",
        "common",
        "condition",
        "data-answer",
        "data-calendar",
        "data-news",
        "data-quotes",
        "data-series",
        "data-snapshot",
        "data-social",
        "data-weather",
        "deployment-file",
        "device-described",
        "device-state",
        "emergency-message",
        "envelope",
        "identity-csr-reply",
        "layout",
        "manifest",
        "pairing-claimed",
        "pairing-code-reply",
        "pairing-reply",
        "peer-message",
        "play-receipt",
        "player-api-common",
        "player-api-params",
        "player-release",
        "playlist-entry",
        "rpc-device-identify-params",
        "rpc-device-record-params",
        "rpc-device-screenshot-params",
        "rpc-device-update-params",
        "rpc-empty-params",
        "rpc-job-status-params",
        "sensor-map",
    )

    /**
     * Schema root names mapped to their serializers.
     */
    val rootSerializers: Map<String, KSerializer<*>> = mapOf(
        "ad-decision" to AdDecision.serializer(),
        "condition" to Condition.serializer(),
        "envelope" to Envelope.serializer(),
        "identity-csr-reply" to IdentityCsrReply.serializer(),
        "pairing-code-reply" to PairingCodeReply.serializer(),
        "pairing-reply" to PairingReply.serializer(),
        "player-api-event" to PlayerApiEvent.serializer(),
        "player-api-host" to PlayerApiHost.serializer(),
        "player-api-params" to PlayerApiParams.serializer(),
        "player-api-results" to PlayerApiResults.serializer(),
        "shell-page" to ShellPage.serializer(),
        "shell-settings" to ShellSettings.serializer(),
        "ad-request" to AdRequest.serializer(),
        "app-catalog" to AppCatalog.serializer(),
        "app-definition" to AppDefinition.serializer(),
        "app-release" to AppRelease.serializer(),
        "campaign" to Campaign.serializer(),
        "capability-profile" to CapabilityProfile.serializer(),
        "data-answer" to DataAnswer.serializer(),
        "data-calendar" to DataCalendar.serializer(),
        "data-news" to DataNews.serializer(),
        "data-quotes" to DataQuotes.serializer(),
        "data-series" to DataSeries.serializer(),
        "data-snapshot" to DataSnapshot.serializer(),
        "data-social" to DataSocial.serializer(),
        "data-weather" to DataWeather.serializer(),
        "deployment-file" to DeploymentFile.serializer(),
        "device-described" to DeviceDescribed.serializer(),
        "device-job-event" to DeviceJobEvent.serializer(),
        "device-settings-event" to DeviceSettingsEvent.serializer(),
        "device-state" to DeviceState.serializer(),
        "emergency-message" to EmergencyMessage.serializer(),
        "identity-csr-request" to IdentityCsrRequest.serializer(),
        "layout" to Layout.serializer(),
        "manifest" to Manifest.serializer(),
        "pairing-claimed" to PairingClaimed.serializer(),
        "pairing-request" to PairingRequest.serializer(),
        "peer-message" to PeerMessage.serializer(),
        "play-receipt" to PlayReceipt.serializer(),
        "player-api-status" to PlayerApiStatus.serializer(),
        "player-release" to PlayerRelease.serializer(),
        "playlist-entry" to PlaylistEntry.serializer(),
        "rpc-device-clear-cache-result" to RpcDeviceClearCacheResult.serializer(),
        "rpc-device-describe-result" to RpcDeviceDescribeResult.serializer(),
        "rpc-device-factory-reset-result" to RpcDeviceFactoryResetResult.serializer(),
        "rpc-device-heartbeat-result" to RpcDeviceHeartbeatResult.serializer(),
        "rpc-device-identify-params" to RpcDeviceIdentifyParams.serializer(),
        "rpc-device-identify-result" to RpcDeviceIdentifyResult.serializer(),
        "rpc-device-reboot-result" to RpcDeviceRebootResult.serializer(),
        "rpc-device-record-params" to RpcDeviceRecordParams.serializer(),
        "rpc-device-record-result" to RpcDeviceRecordResult.serializer(),
        "rpc-device-screenshot-params" to RpcDeviceScreenshotParams.serializer(),
        "rpc-device-screenshot-result" to RpcDeviceScreenshotResult.serializer(),
        "rpc-device-update-params" to RpcDeviceUpdateParams.serializer(),
        "rpc-device-update-result" to RpcDeviceUpdateResult.serializer(),
        "rpc-empty-params" to RpcEmptyParams.serializer(),
        "rpc-job-status-params" to RpcJobStatusParams.serializer(),
        "rpc-player-restart-result" to RpcPlayerRestartResult.serializer(),
        "rpc-player-sync-result" to RpcPlayerSyncResult.serializer(),
        "rpc-sensors-recent-result" to RpcSensorsRecentResult.serializer(),
        "sensor-map" to SensorMap.serializer(),
        "telemetry-fields" to TelemetryFields.serializer(),
        "telemetry-heartbeat" to TelemetryHeartbeat.serializer(),
        "telemetry-play-batch" to TelemetryPlayBatch.serializer(),
        "telemetry-play" to TelemetryPlay.serializer(),
    )

    /** Returns [deviceRead] for names in [deviceReadSchemas], else [json]. */
    fun forSchema(name: String): Json =
        if (name in deviceReadSchemas) deviceRead else json
}
