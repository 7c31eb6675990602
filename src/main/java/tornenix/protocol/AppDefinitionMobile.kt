/*
 * Serializable wrapper around one optional AppDefinitionMobileMode, which stays null when the
 * field is absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppDefinitionMobile(
    val mode: AppDefinitionMobileMode? = null
)
