/*
 * Draws one remote setting, taken by index from a list of JSON objects, as a list row. A "boolean"
 * type gets a switch. Every other type gets its current value's display name and a Change button
 * that opens a dropdown of the allowed values. Both controls send the new value to the view model
 * as a command and keep no copy of it. The row changes only when new JSON is passed in. Both
 * controls are disabled while state.busy is true.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

@Composable
fun AgentSettingsOptionItem(
    items: List<JSONObject>,
    model: MaiViewModel,
    state: AppState,
    index: Int
) {
    val item = items[index]
    val id = item.getString("id")
    // getString throws if "id" or "type" is missing. Any type other than "boolean" falls through
    // to the dropdown branch.
    if (item.getString("type") == "boolean") {
        ListItem(
            headlineContent = { optionHeadline(item) },
            supportingContent = { optionSupporting(item) },
            trailingContent = { optionSwitch(item, model, id, state) }
        )
    } else {
        // The open or closed flag for this row's menu is kept across recompositions and starts
        // closed.
        val optionMenu = remember { mutableStateOf(false) }
        val options = item.optJSONArray("options").objects()
        val value = item.getString("currentValue")
        ListItem(
            headlineContent = { optionHeadline(item) },
            supportingContent = { optionValue(options, value) },
            trailingContent = { optionDropdown(state, optionMenu, item, options, model, id) }
        )
    }
}

// An option reads {id, name, description, type, currentValue, options[{value, name}]}; changes go
// out as remoteSettingValue, like the Remote tab's other choices.
@Composable
private fun optionHeadline(item: JSONObject) {
    // If "name" is missing, the setting's id is shown instead.
    Text(item.optString("name", item.optString("id")))
}

@Composable
private fun optionSupporting(item: JSONObject) {
    Text(item.optString("description"))
}

@Composable
private fun optionSwitch(item: JSONObject, model: MaiViewModel, id: String, state: AppState) {
    Switch(
        checked = item.optBoolean("currentValue"),
        onCheckedChange = { model.command("remoteSettingValue", "id" to id, "value" to it.toString()) },
        enabled = !state.busy
    )
}

@Composable
private fun optionValue(options: List<JSONObject>, value: String) {
    // For example, with options [{value "fast", name "Fast"}], value "fast" shows "Fast", while an
    // unlisted value "slow" shows as the raw "slow".
    Text(options.firstOrNull { it.optString("value") == value }?.optString("name") ?: value)
}

@Composable
private fun optionDropdown(state: AppState, menu: MutableState<Boolean>, item: JSONObject, options: List<JSONObject>, model: MaiViewModel, id: String) {
    Box {
        // Disabled when there are no options, so an empty menu can never open.
        TextButton(onClick = { menu.value = true }, enabled = !state.busy && options.isNotEmpty()) { Text("Change") }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.optString("name", option.optString("value"))) },
                    onClick = {
                        menu.value = false
                        model.command("remoteSettingValue", "id" to id, "value" to option.optString("value"))
                    }
                )
            }
        }
    }
}
