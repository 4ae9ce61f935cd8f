/*
 * Draws one MCP server entry as a list row plus a row of Edit and Remove buttons. The row shows
 * the server's name, its URL and a status line, and a switch for the enabled flag. The switch goes
 * straight to the view model as a command. Edit and Remove only store the server in the
 * MutableState they are given. Every control is disabled when editable is false.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AgentSettingsMcpItemContent(
    server: McpInfo,
    model: MaiViewModel,
    editable: Boolean,
    editingMcp: MutableState<McpInfo?>,
    removeMcp: MutableState<McpInfo?>
) {
    ListItem(
        headlineContent = { mcpHeadline(server) },
        supportingContent = { mcpSupporting(server) },
        trailingContent = { mcpTrailing(server, model, editable) }
    )
    // Placed below the ListItem inside the caller's layout, so the buttons line up under the row's
    // text from the left edge.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Sets the state to this exact server object; the same server stays there until something
        // else clears or replaces it.
        TextButton(onClick = { editingMcp.value = server }, enabled = editable) {
            editLabel()
        }
        TextButton(onClick = { removeMcp.value = server }, enabled = editable) {
            removeLabel()
        }
    }
}

@Composable
private fun mcpHeadline(server: McpInfo) {
    Text(server.name)
}

// The same status line as the MCP tab of AgentSettings, shown in red when the server reports an error.
@Composable
private fun mcpSupporting(server: McpInfo) = Column {
    Text(server.url, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // For example, local=true, hasToken=true, status "running" and serverVersion "2.1" give
    // "Local, bearer token set: running (2.1)". A remote server with all three blank shows just
    // "Remote".
    val status = (if (server.local) "Local" else "Remote") + (if (server.hasToken) ", bearer token set" else "") +
        (if (server.status.isBlank()) "" else ": ${server.status}") + (if (server.serverVersion.isBlank()) "" else " (${server.serverVersion})")
    Text(status)
    if (server.error.isNotBlank()) Text(server.error, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun mcpTrailing(server: McpInfo, model: MaiViewModel, editable: Boolean) {
    Switch(
        checked = server.enabled,
        onCheckedChange = { model.command("mcpServerEnabled", "id" to server.id, "enabled" to it.toString()) },
        enabled = editable
    )
}

@Composable
private fun RowScope.editLabel() = ComposableSingletonsAgentSettingsKt.getEditMcpButton()(this)

@Composable
private fun RowScope.removeLabel() = ComposableSingletonsAgentSettingsKt.getRemoveMcpButton()(this)
