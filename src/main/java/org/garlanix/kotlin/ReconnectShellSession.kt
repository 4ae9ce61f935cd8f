/*
 * Callback object that asks one shell session to reconnect itself.
 */
package org.garlanix.kotlin

private class ReconnectShellSession(
    private val session: TerminalSessions.ShellSession
) : () -> Unit {
    override fun invoke() {
        session.reconnect()
    }
}
