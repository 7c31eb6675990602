/*
 * Holds optional JSON test conditions; every field defaults to null, so a key missing from the
 * input decodes as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable data class AppDefinitionParamTest(
  val anyOf: List<JsonElement>? = null,
  val allOf: List<JsonElement>? = null,
  val noneOf: List<JsonElement>? = null,
  val set: Boolean? = null
)
