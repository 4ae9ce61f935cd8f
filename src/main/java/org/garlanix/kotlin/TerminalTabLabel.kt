/*
 * Composable label for one terminal tab, showing its position and location name.
 */
package org.garlanix.kotlin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TerminalTabLabel(
    private val deck: TerminalSessions,
    private val tab: TerminalSessions.ShellSession
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The position is 1-based, so the first tab reads "1 · name"; a tab missing from deck.tabs
        // shows 0.
        Text(
            text = "${deck.tabs.indexOf(tab) + 1} · ${tab.location.name}",
            maxLines = 1
        )
    }
}
