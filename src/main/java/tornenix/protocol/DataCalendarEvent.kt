/*
 * Carries one calendar event for kotlinx serialization; id, start and end are required, and other
 * fields default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Start and end stay plain strings that nothing here parses.
 */
@Serializable
data class DataCalendarEvent(
  val id: String,
  val title: String? = null,
  val location: String? = null,
  val description: String? = null,
  val start: String,
  val end: String,
  val allDay: Boolean? = null,
  val floating: Boolean? = null,
  val tentative: Boolean? = null,
  val free: Boolean? = null,
  val private: Boolean? = null
)
