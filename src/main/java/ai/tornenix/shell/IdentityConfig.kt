/*
 * Holds one directory path as a configuration value that kotlinx.serialization can encode and
 * decode.
 */
package ai.tornenix.shell

import kotlinx.serialization.Serializable

/**
 * The serializer uses the property name dir as the field name.
 */
@Serializable
data class IdentityConfig(val dir: String)
