package org.garlanix.kotlin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dropdown for choosing which folder is shown; selection is reported only through model.command.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderSelector(
    current: String,
    folders: List<ChatFolder>,
    model: MaiViewModel
) {
    var expanded by remember { mutableStateOf(false) }
    // Any id not found in folders, including "unfiled" itself, shows as "Unfiled", since the
    // synthetic entry is never part of folders.
    val name = folders.firstOrNull { it.id == current }?.name ?: "Unfiled"
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        // Read-only with a no-op onValueChange, so the field only shows the current choice;
        // menuAnchor makes it the tap target the menu opens from.
        OutlinedTextField(
            value = name,
            onValueChange = {},
            readOnly = true,
            leadingIcon = { Icon(Icons.Outlined.Folder, null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The synthetic "Unfiled" entry always comes first, so choosing it sends selectFolder
            // with id "unfiled" rather than a real folder id.
            listOf(ChatFolder("unfiled", "Unfiled")).plus(folders).forEach { folder ->
                DropdownMenuItem(
                    text = { Text(folder.name) },
                    onClick = {
                        expanded = false
                        model.command("selectFolder", "id" to folder.id)
                    }
                )
            }
        }
    }
}

/**
 * Bottom sheet that moves one chat to a folder, then closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoveChatSheet(
    state: AppState,
    chat: ChatSummary,
    model: MaiViewModel,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(20.dp)) {
            Text("Move ${chat.title}", style = MaterialTheme.typography.titleLarge)
            // "unfiled" stands for chats that are in no folder
            (listOf(ChatFolder("unfiled", "Unfiled")) + state.folders).forEach { folder ->
                TextButton(
                    onClick = {
                        model.command("moveChat", "id" to chat.id, "folderID" to folder.id)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Outlined.Folder, null)
                    Spacer(Modifier.width(12.dp))
                    Text(folder.name)
                }
            }
        }
    }
}
