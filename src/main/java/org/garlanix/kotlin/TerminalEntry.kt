/*
 * One command's record; new entries start running, with empty output.
 */
package org.garlanix.kotlin

data class TerminalEntry(
    val id: String,
    val command: String,
    val output: String = "",
    val running: Boolean = true,
    val isError: Boolean = false,
)
