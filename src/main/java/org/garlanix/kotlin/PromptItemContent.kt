package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 提示词作用域列表项内容。
 */
internal class PromptItemContent(
    private val items: List<Any?>,
    private val state: AppState,
    private val model: MaiViewModel,
    private val editingPrompt: MutableState<Prompt?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must all be Prompt, otherwise this cast throws ClassCastException.
        val item = items[index] as Prompt
        // Selecting and editing are both disabled while generating; the click handler is only
        // rebuilt when model or item changes.
        ListItem(
            headlineContent = PromptItemHeadline(item),
            modifier = Modifier.clickable(
                enabled = !state.generating,
                onClick = remember(model, item) { SelectPromptAction(model, item) },
            ),
            supportingContent = PromptItemSupporting(item),
            leadingContent = PromptItemLeading(item, state),
            trailingContent = EditPromptButton(item, state, editingPrompt),
        )
    }
}
