/*
 * Draws one prompt row with its name, up to two lines of its text, a radio button, and a trailing
 * edit button. The radio button is marked when the prompt's id equals state.selectedPromptID.
 * Tapping the row sends a selectPrompt command with the prompt id, and row clicks are disabled
 * while generating.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 提示词作用域列表项内容。
 */
@Composable
internal fun PromptItemContent(
    items: List<Any?>,
    state: AppState,
    model: MaiViewModel,
    editingPrompt: MutableState<Prompt?>,
    index: Int,
) {
    // Throws ClassCastException if the item at index is not a Prompt.
    val item = items[index] as Prompt
    ListItem(
        headlineContent = PromptItemHeadline(item),
        modifier = Modifier.clickable(
            enabled = !state.generating,
            onClick = remember(model, item) { SelectPromptAction(model, item) },
        ),
        supportingContent = PromptItemSupporting(item),
        leadingContent = PromptItemLeading(item, state),
        trailingContent = { EditPromptButton(item, state, editingPrompt) },
    )
}

private fun PromptItemHeadline(item: Prompt): @Composable () -> Unit = { Text(item.name) }

// Choosing a prompt makes it the system prompt of the next replies.
private fun SelectPromptAction(model: MaiViewModel, item: Prompt): () -> Unit = { model.command("selectPrompt", "id" to item.id) }

private fun PromptItemSupporting(item: Prompt): @Composable () -> Unit = { Text(item.text, maxLines = 2) }

/**
 * onClick is null, so the radio button only shows the state, and selection goes through the row's
 * clickable.
 */
private fun PromptItemLeading(item: Prompt, state: AppState): @Composable () -> Unit = {
    RadioButton(selected = item.id == state.selectedPromptID, onClick = null)
}
