/*
 * Describes one reminder; due is nullable, so a reminder may have none.
 */
package org.garlanix.kotlin

data class ReminderEntry(
    val id: String,
    val title: String,
    val due: Long?,
    val alert: String,
    val completed: Boolean
)
