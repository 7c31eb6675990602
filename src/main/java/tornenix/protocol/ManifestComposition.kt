package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * A composition entry in the manifest: the composition's [ref] and the [blob]
 * it points to.
 */
@Serializable
public data class ManifestComposition(
    public val ref: ItemRef,
    public val blob: String,
)
