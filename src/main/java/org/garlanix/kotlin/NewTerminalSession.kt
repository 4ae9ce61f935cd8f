/*
 * Callback object that asks the sessions holder to open a new session.
 */
package org.garlanix.kotlin

private class NewTerminalSession(private val sessions: TerminalSessions) : () -> Unit {
    override fun invoke() {
        sessions.newSession()
    }
}
