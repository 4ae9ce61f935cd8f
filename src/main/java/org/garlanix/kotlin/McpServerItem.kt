/*
 * Renders the list element at index as a full-width elevated card. The element is cast to McpInfo.
 * A private helper packs it, the model, the editable flag and the editingMcp and removeMcp states
 * into the card's ColumnScope content, which calls AgentSettingsMcpItemContent.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Item content for one MCP server card in the agent settings list.
@Composable
fun McpServerItem(
    items: List<*>,
    model: MaiViewModel,
    editable: Boolean,
    editingMcp: MutableState<McpInfo?>,
    removeMcp: MutableState<McpInfo?>,
    index: Int
) {
    // An out-of-range index, or an element that is not an McpInfo, throws here.
    val mcp = items[index] as McpInfo
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        content =
            McpServerCard(
                mcp,
                model,
                editable,
                editingMcp,
                removeMcp,
            ),
    )
}

// The card's content is the MCP entry drawn by AgentSettingsMcpItemContent.
private fun McpServerCard(
    mcp: McpInfo,
    model: MaiViewModel,
    editable: Boolean,
    editingMcp: MutableState<McpInfo?>,
    removeMcp: MutableState<McpInfo?>,
): @Composable ColumnScope.() -> Unit = { AgentSettingsMcpItemContent(mcp, model, editable, editingMcp, removeMcp) }
