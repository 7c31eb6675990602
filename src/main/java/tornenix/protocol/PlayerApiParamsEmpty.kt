/*
 * A property-free serializable singleton that does not implement PlayerApiParams.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data object PlayerApiParamsEmpty
