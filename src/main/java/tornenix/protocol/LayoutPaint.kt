package tornenix.protocol

import kotlinx.serialization.Serializable

/** A paint, discriminated on its JSON shape. */
@Serializable(with = LayoutPaintSerializer::class)
public sealed interface LayoutPaint
