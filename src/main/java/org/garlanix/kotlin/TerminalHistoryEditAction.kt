/*
 * Callback that loads a saved command into the session for editing, then calls onDismiss.
 */
package org.garlanix.kotlin

internal class TerminalHistoryEditAction(
    private val session: TerminalSessions.ShellSession,
    private val saved: String,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        session.edit(saved)
        onDismiss()
    }
}
