package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 文本作用域列表项内容。
 */
internal class StringItemContent(
    private val items: List<Any?>,
    private val state: AppState,
    private val model: MaiViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must all be strings, otherwise this cast throws ClassCastException.
        val item = items[index] as String
        // Clicks are ignored while generating; the handler is only rebuilt when model or item
        // changes.
        ListItem(
            headlineContent = StringItemHeadline(item),
            modifier = Modifier.clickable(
                enabled = !state.generating,
                onClick = remember(model, item) { SelectStringAction(model, item) },
            ),
            leadingContent = StringItemLeading(state, item),
        )
    }
}
