/*
 * Wraps dismissing the given sessions as a no-argument callback object.
 */
package org.garlanix.kotlin

private class DismissTerminalSheet(private val sessions: TerminalSessions) : () -> Unit {
    override fun invoke() {
        sessions.dismiss()
    }
}
