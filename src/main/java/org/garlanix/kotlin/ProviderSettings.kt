/*
 * Renders the provider settings screen: a card per saved endpoint from AppState, a bottom sheet
 * for adding or editing one, and a confirmation dialog for removing one. The composable never
 * changes the provider list itself. Each change is sent as a named command on MaiViewModel with
 * key/value pairs, and the result comes back through state on a later recomposition. Three local
 * state values decide which overlay is shown: an add flag, the provider being edited, and the
 * provider pending removal.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Reads providers, selectedProviderID and the busy flags from state, and only calls model.command
 * to make changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProviderManager(state: AppState, model: MaiViewModel) {
    // The sheet is in add mode while this flag is true and in edit mode while editingProvider is
    // non-null; every close path clears both together.
    var isAddingProvider by remember { mutableStateOf(false) }
    var editingProvider by remember { mutableStateOf<ProviderInfo?>(null) }
    // When non-null, the removal dialog below is shown for this provider.
    var providerToRemove by remember { mutableStateOf<ProviderInfo?>(null) }
    // Disables add, select, edit, load and remove while a reply is generating or models are
    // loading; it does not gate the sheet's Save or the dialog's Delete.
    val controlsEnabled = !state.generating && !state.loadingModels

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Providers", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(
                onClick = { isAddingProvider = true },
                enabled = controlsEnabled,
            ) {
                Icon(Icons.Outlined.Add, contentDescription = "Add provider")
            }
        }
        Text(
            "Save multiple endpoints and choose the provider for your chat. Each keeps its own key and default model.",
        )

        state.providers.forEach { provider ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                // Tapping anywhere on the row selects the provider. The radio button has no click
                // handler of its own and only mirrors selectedProviderID, so it moves only after
                // the view model updates state.
                ListItem(
                    headlineContent = { Text(provider.name) },
                    modifier = Modifier.clickable(enabled = controlsEnabled) {
                        // Only the id is sent; the selected id is read back from
                        // state.selectedProviderID.
                        model.command("selectProvider", "id" to provider.id)
                    },
                    supportingContent = {
                        Column {
                            Text(provider.baseURL, style = MaterialTheme.typography.bodySmall)
                            // The default model is optional, so an empty value adds no line to the
                            // card.
                            if (provider.model.isNotEmpty()) {
                                Text(provider.model, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    },
                    leadingContent = {
                        RadioButton(selected = provider.id == state.selectedProviderID, onClick = null)
                    },
                    trailingContent = {
                        IconButton(
                            onClick = { editingProvider = provider },
                            enabled = controlsEnabled,
                        ) {
                            Icon(Icons.Outlined.Edit, contentDescription = "Edit ${provider.name}")
                        }
                    },
                )
                Row(Modifier.padding(horizontal = 12.dp)) {
                    // The "models" command below carries no provider id, and the button appears
                    // only on the selected provider's card.
                    if (provider.id == state.selectedProviderID) {
                        TextButton(
                            onClick = { model.command("models") },
                            enabled = controlsEnabled,
                        ) { Text("Load models") }
                    }
                    // Pushes the Remove button to the trailing edge of the row.
                    Spacer(Modifier.weight(1f))
                    // The last remaining provider cannot be removed
                    TextButton(
                        onClick = { providerToRemove = provider },
                        enabled = controlsEnabled && state.providers.size > 1,
                    ) { Text("Remove") }
                }
            }
        }

        // Opens the same add sheet as the header icon.
        OutlinedButton(
            onClick = { isAddingProvider = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = controlsEnabled,
        ) {
            Icon(Icons.Outlined.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Add provider")
        }
    }

    // Everything in this block leaves composition when both flags are cleared, so its remembered
    // values are dropped on close.
    if (isAddingProvider || editingProvider != null) {
        val existing = editingProvider
        // In edit mode the provider's own id is reused, so Save sends the same id back. In add
        // mode the key is null and stays constant, so one UUID is generated per opening and
        // survives recompositions while typing. Reopening Add after a close builds a new UUID,
        // because the remember left composition.
        val providerID = remember(existing?.id) { existing?.id ?: UUID.randomUUID().toString() }
        // Keyed on providerID so each field starts from the provider being edited. For a new
        // provider every field starts empty except the base URL.
        var name by remember(providerID) { mutableStateOf(existing?.name.orEmpty()) }
        var baseURL by remember(providerID) {
            mutableStateOf(existing?.baseURL ?: "https://api.openai.com/v1")
        }
        var apiKey by remember(providerID) { mutableStateOf(existing?.apiKey.orEmpty()) }
        var requestModel by remember(providerID) { mutableStateOf(existing?.model.orEmpty()) }
        // Not keyed, so the key stays revealed or hidden until the sheet closes.
        var showAPIKey by remember { mutableStateOf(false) }

        // Swiping or tapping outside closes the sheet and discards unsaved field edits.
        ModalBottomSheet(
            onDismissRequest = {
                isAddingProvider = false
                editingProvider = null
            }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    if (isAddingProvider) "Add provider" else "Edit provider",
                    style = MaterialTheme.typography.headlineSmall,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Provider name") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = baseURL,
                    onValueChange = { baseURL = it },
                    label = { Text("Base URL") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The key is masked by default and toggled by the trailing icon.
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = { Text("API key") },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = if (showAPIKey) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        IconButton(onClick = { showAPIKey = !showAPIKey }) {
                            Icon(
                                if (showAPIKey) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                contentDescription = if (showAPIKey) "Hide API key" else "Show API key",
                            )
                        }
                    },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = requestModel,
                    onValueChange = { requestModel = it },
                    label = { Text("Default model") },
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("Optional") },
                    singleLine = true,
                )
                val valid = name.isNotBlank() && (
                    baseURL.startsWith("http://") || baseURL.startsWith("https://")
                )
                // Name, URL and model are sent trimmed, and the API key is sent exactly as typed.
                // The sheet then closes right away without waiting for the view model.
                Button(
                    onClick = {
                        model.command(
                            "provider",
                            "id" to providerID,
                            "name" to name.trim(),
                            "baseURL" to baseURL.trim(),
                            "apiKey" to apiKey,
                            "model" to requestModel.trim(),
                        )
                        isAddingProvider = false
                        editingProvider = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = valid,
                ) { Text("Save provider") }
            }
        }
    }

    // Delete sends "removeProvider" with the id and closes the dialog. Cancel or dismissing only
    // clears the pending provider and sends nothing.
    providerToRemove?.let { provider ->
        AlertDialog(
            onDismissRequest = { providerToRemove = null },
            confirmButton = {
                TextButton(onClick = {
                    model.command("removeProvider", "id" to provider.id)
                    providerToRemove = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { providerToRemove = null }) { Text("Cancel") }
            },
            title = { Text("Remove ${provider.name}?") },
            text = { Text("Its saved endpoint and API key will be deleted from this app.") },
        )
    }
}
