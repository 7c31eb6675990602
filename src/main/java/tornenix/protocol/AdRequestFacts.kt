/*
 * Holds optional request context; weather defaults to null, so input without that field still
 * decodes.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdRequestFacts(
    val weather: AdRequestFactsWeather? = null
)
