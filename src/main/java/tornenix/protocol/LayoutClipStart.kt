/*
 * Each clip start variant is chosen in JSON by its `kind` property.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("kind")
public sealed interface LayoutClipStart
