/*
 * Lists the parameter kinds; each one is read and written as the lowercase name in its SerialName,
 * not as the Kotlin constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, an input string that matches none of these serial names fails to
 * decode, because no fallback entry is declared.
 */
@Serializable enum class AppDefinitionParamType {
  @SerialName("string") String,
  @SerialName("text") Text,
  @SerialName("number") Number,
  @SerialName("boolean") Boolean,
  @SerialName("enum") Enum,
  @SerialName("color") Color,
  @SerialName("font") Font,
  @SerialName("media") Media,
  @SerialName("location") Location,
  @SerialName("datetime") Datetime,
  @SerialName("duration") Duration,
  @SerialName("url") Url,
  @SerialName("datatable") Datatable,
  @SerialName("column") Column,
  @SerialName("secret") Secret,
  @SerialName("json") Json
}
