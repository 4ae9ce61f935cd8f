/*
 * Holds the reminder file as last read, plus the latest read error message.
 */
package org.garlanix.kotlin

data class ReminderState(
  val enabled: Boolean = true,
  val reminders: List<ReminderEntry> = emptyList(),
  val error: String = "",
)
