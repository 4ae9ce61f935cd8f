package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The button contents TerminalHistoryItemContent uses, under the names it calls them by.
 */
object ComposableSingletonsTerminalScreenKt {
    val editLabel: @Composable RowScope.() -> Unit = { Text("Edit") }
    val runLabel: @Composable RowScope.() -> Unit = { Text("Run") }
}
