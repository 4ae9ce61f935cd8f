package org.garlanix.kotlin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function4

// Item content for one tool group card in the agent settings list.
class ToolGroupItem(
    private val items: List<*>,
    private val appState: AppState,
    private val model: MaiViewModel,
    private val editable: Boolean,
    private val queryDelegate: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Throws if the element at index is not a ToolGroupInfo, null included. Index must be
        // within items.
        val group = items[index] as org.garlanix.kotlin.ToolGroupInfo
        // Expansion state survives recreation and is keyed by the group id.
        val expanded = rememberSaveable(group.id) { mutableStateOf(false) }
        // Keeps the agent's tool order. Names in group.tools with no matching agent tool are
        // dropped, so the list can be empty.
        val toolsForGroup =
            appState.agent.tools.filter { group.tools.contains(it.name) }
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            content =
                ToolGroupCardContent(
                    expanded,
                    group,
                    appState,
                    model,
                    editable,
                    toolsForGroup,
                    queryDelegate,
                ),
        )
    }
}
