/*
 * Memberless marker type whose encoding and decoding are delegated to LayoutBindingSerializer.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable(with = LayoutBindingSerializer::class)
interface LayoutBinding
