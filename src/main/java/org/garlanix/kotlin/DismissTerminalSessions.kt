/*
 * Wraps dismissing the given sessions as a no-argument callback.
 */
package org.garlanix.kotlin

private class DismissTerminalSessions(
    private val sessions: TerminalSessions
) : () -> Unit {
    override fun invoke() {
        sessions.dismiss()
    }
}
