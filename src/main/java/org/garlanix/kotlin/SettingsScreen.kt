/*
 * Builds the Settings screen as a row of tabs over one scrolling section at a time. The chosen tab
 * survives recreation, and the screen shows General whenever the chosen tab is absent from the
 * current list. General gathers theme, keep-awake, providers, models and prompts; the other tabs
 * hand off to ReminderControls, PebbleSettings or AgentSettings. Settings changes are sent as
 * model commands, except the theme, which goes to the onThemeMode callback. Prompt editing works
 * through one shared MutableState: setting it to a Prompt opens PromptEditor, and clearing it
 * closes the editor.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Settings destination. General holds this device's choices, providers, models and prompts;
 * the other tabs are the existing AgentSettings sections (Remote only while a host is open),
 * ReminderControls and PebbleSettings, each scrolling on its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDestination(state: AppState, model: MaiViewModel, themeMode: String, onThemeMode: (String) -> Unit) {
    // Remote is inserted before Reminders only while a host is open, which shifts the indices of
    // the tabs after it.
    val sections = listOf("General", "Tools", "MCP", "Skills") + (if (state.isRemote) listOf("Remote") else emptyList()) + listOf("Reminders", "Pebble")
    var chosen by rememberSaveable { mutableStateOf("General") }
    // Example: chosen is "Remote" and the host closes, so General is shown while chosen stays
    // "Remote"; when a host opens again, the Remote tab comes back selected.
    val section = if (chosen in sections) chosen else "General"
    // "Provider saved" confirms a save made while this screen is open: a provider unlike the ones shown at first.
    val firstProviders = remember { state.providers }
    // Set by the add button and by PromptItemContent, read by PromptEditor.
    val editingPrompt = remember { mutableStateOf<Prompt?>(null) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = AppLabels.settingsTitle)
        // section is always one of sections, so indexOf never returns -1 here.
        ScrollableTabRow(selectedTabIndex = sections.indexOf(section), edgePadding = 12.dp) {
            sections.forEach { name -> Tab(selected = name == section, onClick = { chosen = name }, text = { Text(name) }) }
        }
        // Tools, MCP, Skills and Remote all fall to AgentSettings, which receives the section
        // name.
        when (section) {
            "General" -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item(content = AppLabels.makeItYoursTitle)
                item(content = AppLabels.appearanceTitle)
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The stored mode key goes to onThemeMode, and a chip is selected when it
                        // equals themeMode.
                        listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (mode, name) ->
                            FilterChip(selected = themeMode == mode, onClick = { onThemeMode(mode) }, label = { Text(name) })
                        }
                    }
                }
                item {
                    ListItem(
                        headlineContent = AppLabels.keepAwakeLabel,
                        modifier = Modifier.toggleable(state.awake) { model.command("awake", "enabled" to it.toString()) },
                        trailingContent = { Switch(state.awake, null) }
                    )
                }
                item { ProviderManager(state, model) }
                // Example: the screen opened with [A] and now state.providers is [A, B], so the
                // notice shows; removing a provider never shows it.
                if (state.providers.any { it !in firstProviders }) item(content = AppLabels.providerSavedText)
                if (state.loadingModels) item(content = AppLabels.modelsLoadingProgress)
                if (state.models.isNotEmpty()) item { Text("Models", style = MaterialTheme.typography.titleLarge) }
                items(state.models.size) { StringItemContent(state.models, state, model, it) }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Prompts", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        // A Prompt with an empty id marks a new prompt; adding is disabled while
                        // generating.
                        IconButton(onClick = { editingPrompt.value = Prompt("", "", "") }, enabled = !state.generating, content = AppLabels.addPromptIcon)
                    }
                }
                items(state.prompts.size) { PromptItemContent(state.prompts, state, model, editingPrompt, it) }
                item(content = AppLabels.appFooterText)
            }
            "Reminders" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
                // The reminder controls are disabled while a reply is generating.
                ReminderControls(state, model, !state.generating)
            }
            "Pebble" -> PebbleSettings(state.pebble, model, Modifier)
            else -> AgentSettings(state, model, section, Modifier)
        }
    }
    // Called whatever tab is showing; it draws nothing while editingPrompt is null.
    PromptEditor(model, editingPrompt)
}

/** Adds a prompt (empty id) or edits one; Save needs a name and instructions. */
@Composable
private fun PromptEditor(model: MaiViewModel, editingPrompt: MutableState<Prompt?>) {
    val prompt = editingPrompt.value ?: return
    // Keyed on the prompt, so opening a different prompt reseeds both fields, and dismissing
    // discards the edits.
    var name by remember(prompt) { mutableStateOf(prompt.name) }
    var text by remember(prompt) { mutableStateOf(prompt.text) }
    // Save sends the id (empty for a new prompt), the trimmed name and the instructions as typed,
    // then closes the editor.
    AlertDialog(
        onDismissRequest = { editingPrompt.value = null },
        confirmButton = {
            TextButton(
                onClick = {
                    model.command("savePrompt", "id" to prompt.id, "name" to name.trim(), "text" to text)
                    editingPrompt.value = null
                },
                enabled = name.isNotBlank() && text.isNotBlank(),
                content = AppLabels.savePromptLabel
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = AppLabels.promptNameLabel, singleLine = true)
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = AppLabels.promptInstructionsLabel, minLines = 3)
            }
        }
    )
}
