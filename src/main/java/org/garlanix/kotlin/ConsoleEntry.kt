/*
 * Immutable record of one console command, its output and status flags.
 */
package org.garlanix.kotlin

data class ConsoleEntry(val id: String, val command: String, val output: String, val error: Boolean, val complete: Boolean)
