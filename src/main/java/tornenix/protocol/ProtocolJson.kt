package tornenix.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Shared kotlinx.serialization [Json] configuration for protocol models.
 */
object ProtocolJson {
    /** Json for protocol serialization. */
    val json: Json = Json {
        // A null property is left out of the output instead of being written as null. On decode, a
        // nullable property whose key is absent reads as null even when it has no default.
        explicitNulls = false
        // Properties equal to their declared default are not written. With the null rule above,
        // PlaylistEntryTransition(Cut) encodes as {"type":"cut"}, because durationMs is null,
        // which is also its default. A consumer must therefore supply the same defaults when
        // reading, or those fields come back missing.
        encodeDefaults = false
        // Decoding fails with a SerializationException on any key the target class does not
        // declare. forSchema returns this strict instance for every name outside
        // deviceReadSchemas, including names that are in neither map, so adding a field on the
        // sending side breaks those readers until their model gains it too.
        ignoreUnknownKeys = false
    }

    /**
     * Lenient variant of [json] for "read" payloads:
     * identical except unknown properties are ignored instead of rejected.
     */
    val deviceRead: Json = Json(from = json) {
        // Json(from = json) copies every other setting, so a change to the block above also
        // changes this instance. Only this flag differs, and unknown keys are skipped rather than
        // rejected. As a result, the schemas listed below accept payloads with extra fields, and
        // the extra data is silently dropped. Encoding output is the same for both instances,
        // since this flag only affects decoding.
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
    @Suppress("UNCHECKED_CAST")
    val rootSerializers: Map<String, KSerializer<*>> = mapOf(
        "ad-decision" to (AdDecision.serializer() as KSerializer<*>),
        "condition" to (Condition.serializer() as KSerializer<*>),
        "envelope" to (Envelope.serializer() as KSerializer<*>),
        "identity-csr-reply" to (IdentityCsrReply.serializer() as KSerializer<*>),
        "pairing-code-reply" to (PairingCodeReply.serializer() as KSerializer<*>),
        "pairing-reply" to (PairingReply.serializer() as KSerializer<*>),
        "player-api-event" to (PlayerApiEvent.serializer() as KSerializer<*>),
        "player-api-host" to (PlayerApiHost.serializer() as KSerializer<*>),
        "player-api-params" to (PlayerApiParams.serializer() as KSerializer<*>),
        "player-api-results" to (PlayerApiResults.serializer() as KSerializer<*>),
        "shell-page" to (ShellPage.serializer() as KSerializer<*>),
        "shell-settings" to (ShellSettings.serializer() as KSerializer<*>),
        "ad-request" to (AdRequest.serializer() as KSerializer<*>),
        "app-catalog" to (AppCatalog.serializer() as KSerializer<*>),
        "app-definition" to (AppDefinition.serializer() as KSerializer<*>),
        "app-release" to (AppRelease.serializer() as KSerializer<*>),
        "campaign" to (Campaign.serializer() as KSerializer<*>),
        "capability-profile" to (CapabilityProfile.serializer() as KSerializer<*>),
        "data-answer" to (DataAnswer.serializer() as KSerializer<*>),
        "data-calendar" to (DataCalendar.serializer() as KSerializer<*>),
        "data-news" to (DataNews.serializer() as KSerializer<*>),
        "data-quotes" to (DataQuotes.serializer() as KSerializer<*>),
        "data-series" to (DataSeries.serializer() as KSerializer<*>),
        "data-snapshot" to (DataSnapshot.serializer() as KSerializer<*>),
        "data-social" to (DataSocial.serializer() as KSerializer<*>),
        "data-weather" to (DataWeather.serializer() as KSerializer<*>),
        "deployment-file" to (DeploymentFile.serializer() as KSerializer<*>),
        "device-described" to (DeviceDescribed.serializer() as KSerializer<*>),
        "device-job-event" to (DeviceJobEvent.serializer() as KSerializer<*>),
        "device-settings-event" to (DeviceSettingsEvent.serializer() as KSerializer<*>),
        "device-state" to (DeviceState.serializer() as KSerializer<*>),
        "emergency-message" to (EmergencyMessage.serializer() as KSerializer<*>),
        "identity-csr-request" to (IdentityCsrRequest.serializer() as KSerializer<*>),
        "layout" to (Layout.serializer() as KSerializer<*>),
        "manifest" to (Manifest.serializer() as KSerializer<*>),
        "pairing-claimed" to (PairingClaimed.serializer() as KSerializer<*>),
        "pairing-request" to (PairingRequest.serializer() as KSerializer<*>),
        "peer-message" to (PeerMessage.serializer() as KSerializer<*>),
        "play-receipt" to (PlayReceipt.serializer() as KSerializer<*>),
        "player-api-status" to (PlayerApiStatus.serializer() as KSerializer<*>),
        "player-release" to (PlayerRelease.serializer() as KSerializer<*>),
        "playlist-entry" to (PlaylistEntry.serializer() as KSerializer<*>),
        "rpc-device-clear-cache-result" to (RpcDeviceClearCacheResult.serializer() as KSerializer<*>),
        "rpc-device-describe-result" to (RpcDeviceDescribeResult.serializer() as KSerializer<*>),
        "rpc-device-factory-reset-result" to (RpcDeviceFactoryResetResult.serializer() as KSerializer<*>),
        "rpc-device-heartbeat-result" to (RpcDeviceHeartbeatResult.serializer() as KSerializer<*>),
        "rpc-device-identify-params" to (RpcDeviceIdentifyParams.serializer() as KSerializer<*>),
        "rpc-device-identify-result" to (RpcDeviceIdentifyResult.serializer() as KSerializer<*>),
        "rpc-device-reboot-result" to (RpcDeviceRebootResult.serializer() as KSerializer<*>),
        "rpc-device-record-params" to (RpcDeviceRecordParams.serializer() as KSerializer<*>),
        "rpc-device-record-result" to (RpcDeviceRecordResult.serializer() as KSerializer<*>),
        "rpc-device-screenshot-params" to (RpcDeviceScreenshotParams.serializer() as KSerializer<*>),
        "rpc-device-screenshot-result" to (RpcDeviceScreenshotResult.serializer() as KSerializer<*>),
        "rpc-device-update-params" to (RpcDeviceUpdateParams.serializer() as KSerializer<*>),
        "rpc-device-update-result" to (RpcDeviceUpdateResult.serializer() as KSerializer<*>),
        "rpc-empty-params" to (RpcEmptyParams.serializer() as KSerializer<*>),
        "rpc-job-status-params" to (RpcJobStatusParams.serializer() as KSerializer<*>),
        "rpc-player-restart-result" to (RpcPlayerRestartResult.serializer() as KSerializer<*>),
        "rpc-player-sync-result" to (RpcPlayerSyncResult.serializer() as KSerializer<*>),
        "rpc-sensors-recent-result" to (RpcSensorsRecentResult.serializer() as KSerializer<*>),
        "sensor-map" to (SensorMap.serializer() as KSerializer<*>),
        "telemetry-fields" to (TelemetryFields.serializer() as KSerializer<*>),
        "telemetry-heartbeat" to (TelemetryHeartbeat.serializer() as KSerializer<*>),
        "telemetry-play-batch" to (TelemetryPlayBatch.serializer() as KSerializer<*>),
        "telemetry-play" to (TelemetryPlay.serializer() as KSerializer<*>),
    )

    /** Returns [deviceRead] for names in [deviceReadSchemas], else [json]. */
    fun forSchema(name: String): Json =
        if (name in deviceReadSchemas) deviceRead else json
}
