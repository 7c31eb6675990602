package ai.tornenix.shell

/** What the platform reports to the shell about the device. */
data class DeviceInfo(
    val tenantId: String,
    val deviceId: String,
    val trustedKeys: Map<String, String>,
)
