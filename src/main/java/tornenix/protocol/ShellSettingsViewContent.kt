/*
 * Carries shell settings status as kotlinx-serializable fields, each nullable with a null default,
 * so omitted keys decode as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Counts and byte sizes are Long, so values past the Int range still decode.
 */
@Serializable
data class ShellSettingsViewContent(
    val manifest: String? = null,
    val appliedAt: String? = null,
    val lastSync: String? = null,
    val syncResult: String? = null,
    val verifyFailures: Long? = null,
    val heldBytes: Long? = null,
    val freeBytes: Long? = null,
    val budgetBytes: Long? = null,
)
