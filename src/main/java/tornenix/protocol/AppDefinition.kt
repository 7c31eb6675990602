/*
 * Models an app definition as a serializable value that kotlinx.serialization decodes from and
 * encodes to keyed form, with each property bound to its key by SerialName. Nested settings such
 * as parameters, slots, events and mobile shell options live in their own AppDefinition types and
 * appear here as optional fields.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, version, name and element have no default, so decoding input that lacks any of them
 * fails with a serialization exception. Every other field becomes null when its key is absent, so
 * callers must null-check it before use.
 */
@Serializable
data class AppDefinition (

    /**
     * Unique identifier for the app, REQUIRED
     */
    @SerialName("id")
    val id: String,

    /**
     * Version of this app definition
     */
    @SerialName("version")
    val version: String,

    /**
     * Display name of this app
     */
    @SerialName("name")
    val name: String,

    /**
     * The short description of this app
     */
    @SerialName("description")
    val description: String? = null,

    /**
     * The root component name
     */
    @SerialName("element")
    val element: String,

    @SerialName("addOn")
    val addOn: AppDefinitionAddOn? = null,

    /**
     * Parameters this app accepts, keyed by name
     */
    @SerialName("params")
    val params: Map<String, AppDefinitionParam>? = null,

    /**
     * Property metadata
     */
    @SerialName("properties")
    val properties: AppDefinitionProperties? = null,

    /**
     * Required capabilities for this app
     */
    @SerialName("capabilities")
    val capabilities: AppDefinitionCapabilities? = null,

    /**
     * Data subscriptions
     */
    @SerialName("bindings")
    val bindings: List<String>? = null,

    /**
     * Slot definitions, keyed by slot name
     */
    @SerialName("slots")
    val slots: Map<String, AppDefinitionSlotsValue>? = null,

    /**
     * Animation and transition configuration
     */
    @SerialName("animation")
    val animation: AppDefinitionAnimation? = null,

    /**
     * Data sources
     */
    @SerialName("data")
    val data: List<String>? = null,

    /**
     * Event handler bindings
     */
    @SerialName("events")
    val events: AppDefinitionEvents? = null,

    /**
     * Mobile shell configuration
     */
    @SerialName("mobile")
    val mobile: AppDefinitionMobile? = null,

    /**
     * Supported locales
     */
    @SerialName("locales")
    val locales: List<String>? = null
)
