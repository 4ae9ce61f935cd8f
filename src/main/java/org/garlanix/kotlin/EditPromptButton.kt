package org.garlanix.kotlin

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EditPromptButton(
    private val prompt: Prompt,
    private val state: AppState,
    private val editingPrompt: MutableState<Prompt?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button is disabled while generating, and the click handler is only rebuilt when the
        // prompt changes.
        IconButton(
            onClick = remember(prompt) { EditPromptAction(prompt, editingPrompt) },
            enabled = !state.generating,
            content = EditIconContent(),
        )
    }
}
