/*
 * Decodes pairing views polymorphically, and the JSON "state" field picks which implementing class
 * is built.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@JsonClassDiscriminator("state")
@Serializable
sealed interface ShellPagePairingView
