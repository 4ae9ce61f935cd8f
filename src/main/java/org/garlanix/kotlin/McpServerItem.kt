package org.garlanix.kotlin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function4

// Item content for one MCP server card in the agent settings list.
class McpServerItem(
    private val items: List<*>,
    private val model: MaiViewModel,
    private val editable: Boolean,
    private val editingMcpDelegate: MutableState<McpInfo?>,
    private val removeMcpDelegate: MutableState<McpInfo?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Every card built by this instance receives the same editable flag and the same two
     * delegates.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Throws if the element at index is not an McpInfo, null included. Index must be within
        // items.
        val mcp = items[index] as org.garlanix.kotlin.McpInfo
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            content =
                McpServerCard(
                    mcp,
                    model,
                    editable,
                    editingMcpDelegate,
                    removeMcpDelegate,
                ),
        )
    }
}
