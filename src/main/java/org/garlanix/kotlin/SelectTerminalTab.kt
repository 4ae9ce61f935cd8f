/*
 * Callback that selects a tab in the deck by its id, not its position.
 */
package org.garlanix.kotlin

internal class SelectTerminalTab(
    private val deck: TerminalSessions,
    private val tab: TerminalSessions.ShellSession
) : () -> Unit {
    override fun invoke() {
        deck.select(tab.id)
    }
}
