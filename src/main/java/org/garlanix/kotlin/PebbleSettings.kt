/*
 * Renders a scrollable Compose settings screen for a Pebble watch link. It has an enable switch, a
 * pairing section chosen from PebbleState flags, and a favorite-prompt list with a bottom-sheet
 * editor. Every change goes out as a named command with string key/value pairs through
 * model.command, and the screen learns results only from the next PebbleState it is given. The
 * local editingPrompt value is the one piece of state shared by the list and the sheet: setting it
 * opens the editor and clearing it closes it.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PebbleSettings(state: PebbleState, model: MaiViewModel, modifier: Modifier) {
    // Prompt shown in the edit sheet; null hides the sheet.
    var editingPrompt by remember { mutableStateOf<Prompt?>(null) }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The switch shows state.enabled rather than local state, so it only flips once the state
        // passed in reflects the command. The checked value is sent as the string "true" or
        // "false".
        ListItem(
            headlineContent = { Text("Pebble") },
            trailingContent = {
                val onCheckedChange = remember(model) {
                    { checked: Boolean -> model.command("pebbleEnable", "enabled" to checked.toString()) }
                }
                Switch(checked = state.enabled, onCheckedChange = onCheckedChange)
            },
        )
        Text("Keep PocketMai open while using the watch. Enable Keep Awake to prevent the screen from locking.")
        if (state.error.isNotEmpty()) Text(state.error, color = MaterialTheme.colorScheme.error)
        // The branches are checked in order, so paired wins over a pending code and a code wins
        // over pairing. For example, paired with a non-empty code shows only Forget Pebble.
        if (state.paired) {
            val onClick = remember(model) { { model.command("pebbleForget") } }
            TextButton(onClick = onClick) { Text("Forget Pebble") }
        } else if (state.code.isNotEmpty()) {
            Text("Watch code: ${state.code}", fontFamily = FontFamily.Monospace)
            val onApprovePairing = remember(model) { { model.command("pebbleApprove") } }
            Button(onClick = onApprovePairing) { Text("Approve Pairing") }
            // Restart sends the same pebblePair command as Start Pairing, with no extra arguments.
            val onPair = remember(model) { { model.command("pebblePair") } }
            TextButton(onClick = onPair) { Text("Restart") }
        } else if (state.pairing) {
            Text("Select Pair Phone on the watch.")
        } else {
            val onPair = remember(model) { { model.command("pebblePair") } }
            // Start Pairing stays disabled until state.listening is true.
            Button(onClick = onPair, enabled = state.listening) { Text("Start Pairing") }
        }
        HorizontalDivider()
        Text("Favorite Prompts", style = MaterialTheme.typography.titleLarge)
        // Each Edit button stores its own prompt in editingPrompt, which opens the sheet below for
        // that prompt.
        for (prompt in state.prompts) ListItem(
            headlineContent = { Text(prompt.name) },
            trailingContent = {
                val onEdit = remember(prompt) { { editingPrompt = prompt } }
                TextButton(onClick = onEdit) { Text("Edit") }
            },
        )
        // A new prompt has all-empty fields. Its empty id is what makes the save command create a
        // prompt and what hides the Remove button.
        val onAddPrompt = remember { { editingPrompt = Prompt("", "", "") } }
        // This caps the list at eight prompts: with 7 the button is enabled, and with 8 it is
        // disabled.
        Button(onClick = onAddPrompt, enabled = state.prompts.size < 8) { Text("Add Prompt") }
    }
    editingPrompt?.let { prompt ->
        var name by remember(prompt) { mutableStateOf(prompt.name) }
        var instructions by remember(prompt) { mutableStateOf(prompt.text) }
        val dismiss = remember { { editingPrompt = null } }
        ModalBottomSheet(onDismissRequest = dismiss) {
            Column(
                Modifier.fillMaxWidth().imePadding()
                    .verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Pebble Prompt", style = MaterialTheme.typography.headlineSmall)
                val onNameChange = remember(name) { { value: String -> name = value } }
                OutlinedTextField(
                    value = name, onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth(), label = { Text("Watch label") },
                    singleLine = true,
                )
                val onInstructionsChange = remember(instructions) {
                    { value: String -> instructions = value }
                }
                OutlinedTextField(
                    value = instructions, onValueChange = onInstructionsChange,
                    modifier = Modifier.fillMaxWidth(), minLines = 3,
                    label = { Text("Instructions") },
                )
                // The save lambda is re-created whenever the fields change, so it always sends the
                // current name and instructions. It sends id, name and text, then clears
                // editingPrompt to close the sheet.
                val onSave = remember(model, prompt, name, instructions) {
                    {
                        model.command(
                            "pebblePrompt",
                            "id" to prompt.id,
                            "name" to name,
                            "text" to instructions,
                        )
                        editingPrompt = null
                    }
                }
                // Both fields must contain non-whitespace text. A name of only spaces keeps the
                // button disabled.
                Button(
                    onClick = onSave,
                    enabled = name.isNotBlank() && instructions.isNotBlank(),
                ) { Text("Save Prompt") }
                // Remove appears only for prompts that already have an id, so a new, unsaved
                // prompt cannot be removed.
                if (prompt.id.isNotEmpty()) {
                    val onRemove = remember(model, prompt) { {
                        // Removal reuses the pebblePrompt command with "remove" set to the string
                        // "true" instead of using a separate command.
                        model.command("pebblePrompt", "id" to prompt.id, "remove" to "true")
                        editingPrompt = null
                    } }
                    TextButton(onClick = onRemove) { Text("Remove") }
                }
            }
        }
    }
}
