/*
 * Serializable container pairing a calendar's details with its events, plus an optional truncation
 * flag.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataCalendar(
    val calendar: DataCalendarCalendar,
    val events: List<DataCalendarEvent>,
    val truncated: Boolean? = null,
)
