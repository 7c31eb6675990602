/*
 * Serializable calendar details; the name and time zone both default to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataCalendarCalendar(
    val name: String? = null,
    val timeZone: String? = null,
)
