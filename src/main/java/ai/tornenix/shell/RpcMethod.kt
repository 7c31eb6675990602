package ai.tornenix.shell

/**
 * One Studio RPC method this shell serves.
 */
data class RpcMethod(
    val name: String,
    val job: Boolean,
    val params: String,
    /** True when requester identity is required for the call to be
     * routed for display. */
    val requiredForDisplay: Boolean,
)
