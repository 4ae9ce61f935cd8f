package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

// Item content for one tool group card in the agent settings list.
@Composable
fun ToolGroupItem(
    items: List<*>,
    appState: AppState,
    model: MaiViewModel,
    editable: Boolean,
    query: MutableState<String>,
    index: Int
) {
    // Throws if the element at index is not a ToolGroupInfo, null included. Index must be
    // within items.
    val group = items[index] as ToolGroupInfo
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
                query,
            ),
    )
}

/**
 * A tap on the group opens or closes its tool list. The switch sends the same group commands as
 * the Tools tab of AgentSettings. An open card lists the tools matching the filter, or all of them
 * when the filter matched the group's name.
 */
private fun ToolGroupCardContent(
    expanded: MutableState<Boolean>,
    group: ToolGroupInfo,
    appState: AppState,
    model: MaiViewModel,
    editable: Boolean,
    tools: List<AgentToolInfo>,
    query: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    ListItem(
        headlineContent = { Text(group.name) },
        modifier = Modifier.clickable { expanded.value = !expanded.value },
        supportingContent = { Text(group.description) },
        trailingContent = {
            Switch(
                checked = group.enabled,
                onCheckedChange = { model.command(if (it) "enableToolGroup" else "disableToolGroup", "group" to group.id) },
                enabled = editable,
            )
        },
    )
    if (expanded.value) {
        val shown = if (group.name.contains(query.value, true)) tools else tools.filter { it.name.contains(query.value, true) }
        shown.forEach { tool ->
            ListItem(headlineContent = { Text(tool.name) }, supportingContent = { Text(tool.description) })
        }
    }
}
