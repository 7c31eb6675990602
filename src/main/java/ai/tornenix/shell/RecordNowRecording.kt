package ai.tornenix.shell

import tornenix.protocol.RpcDeviceRecordParams

/**
 * Runs one `device.record` immediate capture of `p.durationS` seconds at [resolution].
 */
internal suspend fun recordNowRecording(
    ops: Operations,
    p: RpcDeviceRecordParams,
    resolution: String,
): Recording = ops.record(p.durationS.toInt(), resolution)
