/*
 * Settings messages share this sealed root, and JSON picks the subtype by its "type" field.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface ShellSettings
