package ai.tornenix.shell

/**
 * One Studio RPC method this shell serves.
 */
data class RpcMethod(
    val name: String,
    val job: Boolean,
    val params: String,
    /** True when every display player serves this method, so it is available without a
     * platform check. */
    val requiredForDisplay: Boolean,
)
