package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Library instance element, pointing at its [source] with optional [playback]. */
@Serializable
@SerialName("library")
data class LayoutLibraryElement(
    override val id: String,
    override val name: String? = null,
    override val frame: LayoutFrame,
    override val hidden: Boolean? = null,

    val source: LayoutSource,
    val playback: LayoutPlayback? = null,
) : LayoutElement
