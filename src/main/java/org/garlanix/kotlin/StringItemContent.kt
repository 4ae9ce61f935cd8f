/*
 * Draws one row for a string item, with the string as its headline and a radio button marked when
 * it equals state.model. Tapping the row sends a selectModel command with the string as id. Row
 * clicks are disabled while state.generating is true.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 文本作用域列表项内容。
 */
@Composable
internal fun StringItemContent(
    items: List<Any?>,
    state: AppState,
    model: MaiViewModel,
    index: Int,
) {
    // Throws ClassCastException if the item at index is not a String.
    val item = items[index] as String
    ListItem(
        headlineContent = StringItemHeadline(item),
        modifier = Modifier.clickable(
            enabled = !state.generating,
            onClick = remember(model, item) { SelectStringAction(model, item) },
        ),
        leadingContent = StringItemLeading(state, item),
    )
}

private fun StringItemHeadline(item: String): @Composable () -> Unit = { Text(item) }

// The chosen model is the one the chat's replies use.
private fun SelectStringAction(model: MaiViewModel, item: String): () -> Unit = { model.command("selectModel", "id" to item) }

/**
 * onClick is null, which leaves selection to the row's clickable.
 */
private fun StringItemLeading(state: AppState, item: String): @Composable () -> Unit = {
    RadioButton(selected = item == state.model, onClick = null)
}
