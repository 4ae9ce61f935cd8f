/*
 * Plain value holding a run's id, output text, and running and error flags.
 */
package org.garlanix.kotlin

data class TerminalResult(
    val id: String = "",
    val output: String = "",
    val running: Boolean = false,
    val isError: Boolean = false,
)
