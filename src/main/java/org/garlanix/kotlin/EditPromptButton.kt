/*
 * Renders an icon button that, when clicked, stores its prompt in the shared editingPrompt holder.
 * The button is disabled while state.generating is true.
 */
package org.garlanix.kotlin

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EditPromptButton(
    prompt: Prompt,
    state: AppState,
    editingPrompt: MutableState<Prompt?>
) {
    // The click lambda is remembered only on prompt, so recompositions with the same prompt reuse
    // it, and a new prompt builds a new lambda that captures it.
    IconButton(
        onClick = remember(prompt) { EditPromptAction(prompt, editingPrompt) },
        enabled = !state.generating,
        content = EditIconContent(),
    )
}

// Opens the prompt editor of SettingsDestination on this prompt.
private fun EditPromptAction(prompt: Prompt, editingPrompt: MutableState<Prompt?>): () -> Unit = { editingPrompt.value = prompt }

private fun EditIconContent(): @Composable () -> Unit = AppLabels.editPromptIcon
