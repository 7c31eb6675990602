package ai.tornenix.shell

/**
 * `device.clearCache`: clears the device's cache and returns what [Operations.clearCache] reports.
 */
internal suspend fun clearCacheRpc(ops: Operations): Long = ops.clearCache()
