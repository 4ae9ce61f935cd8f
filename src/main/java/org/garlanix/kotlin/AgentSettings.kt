/*
 * Renders one of four settings sections (Tools, MCP, Skills or Remote) from the shared AppState
 * and sends every user change to the view model as a string command with string key/value pairs,
 * instead of changing state directly. Local remembered flags choose which add/edit bottom sheet or
 * removal dialog is open. Those overlays are composed after the list, so they draw above it.
 * Nearly every control is disabled while the app is generating. Removal always goes through
 * ConfirmRemoval. Secret remote options are recognised by remoteSettingNeedsKey.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentSettings(state: AppState, model: MaiViewModel, section: String, modifier: Modifier) {
    // The filter text is keyed by section, so switching tabs starts it empty again, and
    // rememberSaveable keeps it across configuration changes. Only the Tools section reads it.
    var query by rememberSaveable(section) { mutableStateOf("") }
    // The add sheet and the edit sheet share one block. This flag means add mode, and a non-null
    // selectedMcp means edit mode.
    var showMcpSheet by remember { mutableStateOf(false) }
    var selectedMcp by remember { mutableStateOf<McpInfo?>(null) }
    var showSkillSheet by remember { mutableStateOf(false) }
    var selectedSkill by remember { mutableStateOf<SkillInfo?>(null) }
    // A non-null value means a removal dialog for that server is waiting for confirmation. The
    // server is removed only when the user confirms.
    var removingMcp by remember { mutableStateOf<McpInfo?>(null) }
    var removingSkill by remember { mutableStateOf<SkillInfo?>(null) }
    // Every button, switch and save action below is gated on this, so settings can't change while
    // a reply is being generated.
    val editable = !state.generating
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Local-only sections get a header, and a note while a remote session is active. Remote is
        // excluded because it edits the host instead of the device.
        if (section != "Remote") item {
            Text("On this device", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            if (state.isRemote) Text(
                "These settings apply to local chats. The Remote tab controls the connected host.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A section name other than these four renders only the header above.
        when (section) {
            "Tools" -> {
                item { Text("Read-only tools", style = MaterialTheme.typography.titleMedium) }
                item {
                    ListItem(
                        headlineContent = { Text("Enable read-only tools") },
                        supportingContent = { Text("Turns on file, search, and web inspection abilities for local chats.") },
                        trailingContent = {
                            Switch(
                                checked = state.agent.enabled,
                                onCheckedChange = { model.command("toolsEnabled", "enabled" to it.toString()) },
                                enabled = editable
                            )
                        }
                    )
                }
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Filter tools") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true
                    )
                }
                // The progress bar is shown above the groups already in state, so the existing
                // list stays visible while loading.
                if (state.agent.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                // The match ignores case and also checks tool names. For example, the query "web"
                // keeps a group named "Search" whose tools include "fetch_web". An empty query
                // keeps every group, because every string contains "".
                val groups = state.agent.groups.filter {
                    it.name.contains(query, true) || it.tools.any { name -> name.contains(query, true) }
                }
                // The group id is the lazy-list key, so ids must be unique within the list.
                items(groups, key = { it.id }) { group ->
                    ListItem(
                        headlineContent = { Text(group.name) },
                        supportingContent = { Text("${group.tools.size} tools") },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // This button only disables the group and is greyed out once the
                                // group is already off. It sends the same command as turning the
                                // switch off.
                                IconButton(
                                    onClick = { model.command("disableToolGroup", "group" to group.id) },
                                    enabled = editable && group.enabled
                                ) { Icon(Icons.Default.Delete, "Disable ${group.name}") }
                                Switch(
                                    checked = group.enabled,
                                    onCheckedChange = { model.command(if (it) "enableToolGroup" else "disableToolGroup", "group" to group.id) },
                                    enabled = editable
                                )
                            }
                        }
                    )
                }
            }
            "MCP" -> {
                item { Text("Model Context Protocol", style = MaterialTheme.typography.titleMedium) }
                item { Text("HTTPS and local servers may expose tools only after you enable them.") }
                item {
                    // Setting this flag opens the sheet in add mode, with empty fields.
                    Button(onClick = { showMcpSheet = true }, enabled = editable) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Add MCP server")
                    }
                }
                // This is only a warning, because the add button and the per-server switches stay
                // usable while tools are off.
                if (!state.agent.enabled) item {
                    Text(
                        "Enable read-only tools in the Tools tab before enabling MCP.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The server id is the lazy-list key and also the id sent with every per-server
                // command.
                items(state.agent.servers, key = { it.id }) { server ->
                    ListItem(
                        headlineContent = { Text(server.name) },
                        supportingContent = {
                            Column {
                                Text(server.url, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(
                                    buildString {
                                        append(if (server.local) "Local" else "Remote")
                                        if (server.hasToken) append(", bearer token set")
                                        // A non-blank error only turns this line red. The error
                                        // text itself is not shown here.
                                        append(if (server.status.isBlank()) "" else ": ${server.status}")
                                        append(if (server.serverVersion.isBlank()) "" else " (${server.serverVersion})")
                                    },
                                    color = if (server.error.isBlank()) Color.Unspecified else MaterialTheme.colorScheme.error
                                )
                            }
                        },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Setting the selected server switches the sheet into edit mode,
                                // prefilled with that server's name and URL.
                                IconButton(onClick = { selectedMcp = server }, enabled = editable) {
                                    Icon(Icons.Default.Edit, "Edit ${server.name}")
                                }
                                // Refresh only sends the command. Any new status or version
                                // appears once the state is updated.
                                IconButton(onClick = { model.command("refreshMcpServer", "id" to server.id) }, enabled = editable) {
                                    Icon(Icons.Default.Refresh, "Refresh ${server.name}")
                                }
                                // The switch state is sent as the string "true" or "false", since
                                // command values are strings.
                                Switch(
                                    checked = server.enabled,
                            onCheckedChange = { model.command("mcpServerEnabled", "id" to server.id, "enabled" to it.toString()) },
                            enabled = editable
                        )
                        // This opens the confirmation dialog instead of removing the server
                        // immediately.
                        IconButton(onClick = { removingMcp = server }, enabled = editable) {
                            Icon(Icons.Default.Delete, "Remove ${server.name}")
                        }
                    }
                        }
                    )
                }
                // The empty message is added after the (empty) items call, so it appears under the
                // Add button and any warning.
                if (state.agent.servers.isEmpty()) item { Text("No MCP servers configured.") }
            }
            "Skills" -> {
                item { Text("Skills", style = MaterialTheme.typography.titleMedium) }
                item { Text("Installed skill names, descriptions, and instructions are shared with local models each turn. The 16 KiB skill CRUD schemas are sent only when you ask models to manage skills.") }
                item {
                    Button(onClick = { showSkillSheet = true }, enabled = editable) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Add skill")
                    }
                }
                if (!state.agent.enabled) item {
                    Text(
                        "Enable read-only tools in the Tools tab before discovering skills.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Skills are keyed by name, which is also their identity for editing and removal,
                // so names must be unique.
                items(state.agent.skills, key = { it.name }) { skill ->
                    ListItem(
                        headlineContent = { Text(skill.name) },
                        supportingContent = {
                            Column {
                                Text(skill.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                val detail = buildString {
                                    // A blank install type is shown as "manual". For example,
                                    // install type "" with repository "team/skills" and a blank
                                    // directory shows "manual / team/skills".
                                    append(skill.installType.ifBlank { "manual" })
                                    if (skill.repository.isNotBlank()) append(" / ${skill.repository}")
                                    if (skill.directory.isNotBlank()) append(" / ${skill.directory}")
                                }
                                Text(detail, style = MaterialTheme.typography.bodySmall)
                            }
                        },
                        trailingContent = {
                            Row {
                                // Editing reuses the add sheet, prefilled from this skill, with
                                // the name locked.
                                IconButton(
                                    onClick = { selectedSkill = skill },
                                    enabled = editable
                                ) { Icon(Icons.Default.Edit, "Edit ${skill.name}") }
                                IconButton(
                                    onClick = { removingSkill = skill },
                                    enabled = editable
                                ) { Icon(Icons.Default.Delete, "Remove ${skill.name}") }
                            }
                        }
                    )
                }
                if (state.agent.skills.isEmpty()) item { Text("No skills are installed.") }
            }
            "Remote" -> {
                item { SettingsSectionTitle(Icons.Default.Computer, "Remote controls this host") }
                item {
                    Text(
                        "These controls use the connected host's configuration. Phone-local Assistant/Agent settings are intentionally hidden while a remote session is active.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The hint and the option list are separate items. When options exist, the hint is
                // skipped and one field is rendered per option.
                if (state.remote.options.isEmpty()) item { Text("Select a model to edit remote settings.") }
                // Each option is a raw JSONObject. getString throws if "id", "value", "label",
                // "description" or "kind" is missing, so every option must carry all five.
                items(state.remote.options, key = { it.getString("id") }) { option: JSONObject ->
                    val id = option.getString("id")
                    // The draft is keyed on id and state.revision, so any new revision throws away
                    // unsaved edits and reloads the saved value. Secret options start blank
                    // because their saved value is never put in the field.
                    var value by remember(id, state.revision) { mutableStateOf(TextFieldValue(if (remoteSettingNeedsKey(option)) "" else option.getString("value"))) }
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(option.getString("label") + if (!state.remote.toolsetOverride && remoteSettingNeedsKey(option)) " (secret)" else "")
                        },
                        placeholder = { if (!state.remote.toolsetOverride && remoteSettingNeedsKey(option)) Text("Leave blank to keep") },
                        visualTransformation = if (remoteSettingNeedsKey(option)) PasswordVisualTransformation() else VisualTransformation.None,
                        supportingText = { if (option.getString("description").isNotBlank()) Text(option.getString("description")) },
                        trailingIcon = {
                            IconButton(onClick = {
                                model.command(
                                    when (option.getString("kind")) {
                                        "number", "string" -> "remoteSettingText"
                                        else -> "remoteSettingValue"
                                    },
                                    "id" to id,
                                    "value" to value.text
                                )
                            }, enabled = editable) {
                                Icon(Icons.Default.Save, "Save remote option")
                            }
                        },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = if (option.getString("kind") == "number") KeyboardType.Decimal
                            else if (remoteSettingNeedsKey(option)) KeyboardType.Password
                            else KeyboardType.Text
                        )
                    )
                    // Only the image model's API key shows a saved flag. It comes from state
                    // instead of the option, because the key's value is never loaded.
                    if (!state.remote.toolsetOverride && remoteSettingNeedsKey(option) && (id == "core.model.image_model.api_key")) Text(
                        "Saved: ${if (state.remote.imageApiKeySaved) "yes" else "no"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    // The sheet stays open while either flag holds. Dismissing or saving clears both.
    if (showMcpSheet || selectedMcp != null) {
        val editing = selectedMcp
        // Name and URL are keyed on the edited server's id, so opening a different server reseeds
        // them, and add mode seeds them empty.
        var name by remember(editing?.id) { mutableStateOf(editing?.name ?: "") }
        var url by remember(editing?.id) { mutableStateOf(editing?.url ?: "") }
        // The token is never prefilled. It starts blank each time the sheet enters composition,
        // and the view model receives it as typed.
        var token by remember { mutableStateOf("") }
        ModalBottomSheet(onDismissRequest = { showMcpSheet = false; selectedMcp = null }) {
            Column(
                Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(if (showMcpSheet) "Add MCP server" else "Edit MCP server", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(
                    url,
                    { url = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Server URL") },
                    placeholder = { Text("https://example.com/mcp") },
                    singleLine = true
                )
                OutlinedTextField(
                    token,
                    { token = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(if (selectedMcp?.hasToken == true) "New bearer token (blank keeps current)" else "Bearer token (optional)") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                // An empty id marks a new server. The URL is trimmed before sending, but the other
                // fields are sent as typed.
                Button(
                    onClick = {
                        model.command("saveMcp", "id" to (selectedMcp?.id ?: ""), "name" to name, "url" to url.trim(), "token" to token)
                        showMcpSheet = false; selectedMcp = null
                    },
                    Modifier.fillMaxWidth(),
                    enabled = name.isNotBlank() && (url.startsWith("https://") || url.startsWith("http://"))
                ) { Text("Save MCP server") }
            }
        }
    }
    if (showSkillSheet || selectedSkill != null) {
        val editing = selectedSkill
        // All three drafts are keyed on the skill name, which in edit mode is the skill's
        // identity.
        var name by remember(editing?.name) { mutableStateOf(editing?.name ?: "") }
        var description by remember(editing?.name) { mutableStateOf(editing?.description ?: "") }
        var body by remember(editing?.name) { mutableStateOf(editing?.body ?: "") }
        ModalBottomSheet(onDismissRequest = { showSkillSheet = false; selectedSkill = null }) {
            Column(
                Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(if (showSkillSheet) "Add skill" else "Edit skill", style = MaterialTheme.typography.headlineSmall)
                // In edit mode the name is read-only, because the save command carries the name as
                // its key.
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), readOnly = selectedSkill != null, label = { Text("Skill name") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") }, minLines = 2)
                OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Instructions") }, maxLines = 15, minLines = 6)
                Button(
                    onClick = {
                        model.command("saveSkill", "name" to name.trim(), "description" to description, "body" to body)
                        showSkillSheet = false; selectedSkill = null
                    },
                    Modifier.fillMaxWidth(),
                    enabled = name.isNotBlank() && description.isNotBlank() && body.isNotBlank()
                ) { Text("Save skill") }
            }
        }
    }
    // The dialog appears while a pending server is set. Confirming sends the removal by id and
    // then clears the pending server, while cancelling only clears it.
    removingMcp?.let { server ->
        ConfirmRemoval(server.name, { removingMcp = null }) {
            model.command("removeMcp", "id" to server.id)
            removingMcp = null
        }
    }
    // Skills are removed by name, matching how they are keyed in the list.
    removingSkill?.let { skill ->
        ConfirmRemoval(skill.name, { removingSkill = null }) {
            model.command("removeSkill", "name" to skill.name)
            removingSkill = null
        }
    }
}

/**
 * The dismiss callback is used both for a tap outside the dialog and for Cancel. The remove
 * callback must close the dialog itself, as both callers do.
 */
@Composable
private fun ConfirmRemoval(name: String, dismiss: () -> Unit, remove: () -> Unit) {
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Remove $name?") },
        confirmButton = { TextButton(remove) { Text("Remove") } },
        dismissButton = { TextButton(dismiss) { Text("Cancel") } }
    )
}

/** Secret options (API keys) are never shown, and a blank entry keeps the saved one. */
internal fun remoteSettingNeedsKey(option: JSONObject): Boolean = option.optString("id").endsWith("api_key")
