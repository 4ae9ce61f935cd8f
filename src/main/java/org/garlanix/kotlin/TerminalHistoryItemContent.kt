package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Draws one history row: the command in monospace, then Edit and Run buttons.
 */
private class TerminalHistoryItemContent(
    private val items: List<String>,
    private val session: TerminalSessions.ShellSession,
    private val onDismiss: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws here, before anything is drawn.
        val command: String = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = command,
                fontFamily = FontFamily.Monospace
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Keyed on session, command and onDismiss, so a changed row gets a new action and never
                // acts on stale text. With unchanged inputs, the same instance is reused across
                // recompositions.
                val editAction: TerminalHistoryEditAction = remember(
                    session,
                    command,
                    onDismiss
                ) {
                    TerminalHistoryEditAction(
                        session = session,
                        saved = command,
                        onDismiss = onDismiss
                    )
                }
                // Edit has no enabled flag, so it stays usable while a command runs.
                TextButton(
                    onClick = editAction,
                    content = ComposableSingletonsTerminalScreenKt.editLabel
                )
                // Uses the same keys as editAction, so both buttons always act on the same command.
                val runAction: TerminalHistoryRunAction = remember(session, command, onDismiss) {
                    TerminalHistoryRunAction(
                        session = session,
                        saved = command,
                        onDismiss = onDismiss
                    )
                }
                // Running a saved command is disabled while the session is busy.
                TextButton(
                    onClick = runAction,
                    enabled = !session.buffer.running,
                    content = ComposableSingletonsTerminalScreenKt.runLabel
                )
            }
        }
    }
}
