package org.garlanix.kotlin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

class AgentSettingsOptionItem(
    private val items: List<JSONObject>,
    private val model: MaiViewModel,
    private val state: AppState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // getString throws a JSONException if "id" or "type" is missing.
        val id = item.getString("id")
        // Only "boolean" gets a switch; every other type is shown as a dropdown.
        if (item.getString("type") == "boolean") {
            ListItem(
                headlineContent = { optionHeadline(item) },
                supportingContent = { optionSupporting(item) },
                trailingContent = { optionSwitch(item, model, id, state) }
            )
        } else {
            // The menu starts closed. Because this state is remembered inside this branch, it is
            // dropped if the item becomes boolean.
            val optionMenu = remember { mutableStateOf(false) }
            // optJSONArray returns null when "options" is absent or not an array.
            val options = objects(item.optJSONArray("options"))
            // This throws if "currentValue" is missing.
            val value = item.getString("currentValue")
            ListItem(
                headlineContent = { optionHeadline(item) },
                supportingContent = { optionValue(options, value) },
                trailingContent = { optionDropdown(state, optionMenu, item, options, model, id) }
            )
        }
    }
}
