/*
 * Callback that runs a saved command in the session, then calls onDismiss afterwards.
 */
package org.garlanix.kotlin

internal class TerminalHistoryRunAction(
    private val session: TerminalSessions.ShellSession,
    private val saved: String,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        session.runSaved(saved)
        onDismiss()
    }
}
