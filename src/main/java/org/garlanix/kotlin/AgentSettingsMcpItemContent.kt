package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one MCP server entry. Edit and remove only store this server in the shared state, so
 * whoever observes editingMcp or removeMcp acts on it.
 */
private class AgentSettingsMcpItemContent(
    private val server: McpInfo,
    private val model: MaiViewModel,
    private val editable: Boolean,
    private val editingMcp: MutableState<McpInfo?>,
    private val removeMcp: MutableState<McpInfo?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        ListItem(
            headlineContent = { mcpHeadline(server) },
            supportingContent = { mcpSupporting(server) },
            trailingContent = { mcpTrailing(server, model, editable) }
        )
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // When editable is false, both buttons are disabled and neither state can change.
            TextButton(onClick = { editingMcp.value = server }, enabled = editable) {
                editLabel()
            }
            TextButton(onClick = { removeMcp.value = server }, enabled = editable) {
                removeLabel()
            }
        }
    }
}
