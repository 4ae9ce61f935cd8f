/*
 * Returns a lazy-list item lambda that draws the shell at each index as a filter chip, selected
 * when its id matches deck.selected.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

fun terminalScreenItemContent(
    items: List<TerminalSessions.ShellSession>,
    deck: TerminalSessions,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val shell = items[index]
    val selected = shell.id == deck.selected
    val onClick = remember(deck, shell) {
        { SelectTerminalTab(deck, shell)() }
    }
    FilterChip(
        selected,
        onClick,
        { TerminalTabLabel(deck, shell)() },
    )
}
