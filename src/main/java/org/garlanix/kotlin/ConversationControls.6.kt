package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Action dialog for one message. Every finished action calls onDismissRequest; sub-dialogs cancel
 * back to this list instead.
 */
@Composable
private fun MessageActions(
    message: Message,
    state: AppState,
    model: MaiViewModel,
    onDismissRequest: () -> Unit,
    onSavedMessage: (String) -> Unit,
    onCopiedMessage: (String) -> Unit,
) {
    // Set only by "Restart from here" just before retry() reads it, so retry() picks the restart
    // command in the same click.
    var restart by remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    var editText by remember { mutableStateOf(message.text) }

    fun retry() {
        // Four commands: the remote or local variant, each as restart or retry. Only the message
        // id is sent.
        model.command(if (state.isRemote) if (restart) "remoteRestart" else "remoteRetry" else if (restart) "restartMessage" else "retryMessage", "id" to message.id)
        onDismissRequest()
    }

    fun edit() {
        model.command(if (state.isRemote) "remoteEdit" else "editMessage", "id" to message.id, "text" to editText)
        onDismissRequest()
    }

    fun delete() {
        model.command(if (state.isRemote) "remoteDelete" else "deleteMessage", "id" to message.id)
        onDismissRequest()
    }

    // Only one dialog is shown at a time. Edit wins over delete confirmation, and either one
    // replaces the action list until it is dismissed.
    if (editing.value) {
        AlertDialog(
            onDismissRequest = { editing.value = false },
            title = { Text("Edit message") },
            text = {
                OutlinedTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    minLines = 4,
                )
            },
            confirmButton = {
                TextButton(onClick = { edit() }) { Text("Save") }
                TextButton(onClick = { editing.value = false }) { Text("Keep editing") }
            },
        )
        return
    }
    // Dismissing or choosing "Keep" goes back to the action list. Only delete() closes the whole
    // flow.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete message?") },
            text = { Text("This removes the message from this conversation.") },
            confirmButton = {
                TextButton(onClick = { delete() }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = { confirmDelete.value = false }) { Text("Keep") }
            },
        )
        return
    }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Message") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Copy text", Modifier.fillMaxWidth().clickable { onCopiedMessage(message.text); onDismissRequest() }.padding(vertical = 10.dp))
                Text("Save to phone", Modifier.fillMaxWidth().clickable { onSavedMessage(message.id); onDismissRequest() }.padding(vertical = 10.dp))
                Text("Retry (regenerate)", Modifier.fillMaxWidth().clickable { retry() }.padding(vertical = 10.dp))
                Text("Restart from here", Modifier.fillMaxWidth().clickable { restart = true; retry() }.padding(vertical = 10.dp))
                // Reloads the current message text so the edit starts fresh rather than showing
                // text left from an unsaved earlier edit.
                Text("Edit text", Modifier.fillMaxWidth().clickable { editText = message.text; editing.value = true }.padding(vertical = 10.dp))
                Text("Delete", Modifier.fillMaxWidth().clickable { confirmDelete.value = true }.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismissRequest) { Text("Close") }
        },
    )
}

@Composable
fun FolderSelector(state: AppState, model: MaiViewModel) {
    var folderMenu by remember { mutableStateOf(false) }
    var showFolders by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            TextButton(onClick = { folderMenu = true }) {
                Icon(Icons.Outlined.Folder, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                // "all" and "unfiled" are fixed pseudo-folder ids. An id that matches no folder
                // shows as "All chats".
                Text(when (state.folderID) { "all" -> "All chats"; "unfiled" -> "Unfiled"; else -> state.folders.firstOrNull { it.id == state.folderID }?.name ?: "All chats" })
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = folderMenu, onDismissRequest = { folderMenu = false }) {
                // The two pseudo-folders always come first, followed by the user's folders in
                // state order.
                listOf(ChatFolder("all", "All chats"), ChatFolder("unfiled", "Unfiled") ).plus(state.folders).forEach { folder ->
                    DropdownMenuItem(text = { Text(folder.name) }, onClick = { model.command("selectFolder", "id" to folder.id); folderMenu = false })
                }
            }
        }
        IconButton(onClick = { showFolders = true }) {
            Icon(Icons.Outlined.Add, contentDescription = "Manage folders")
        }
    }

    // Drawn outside the Row so it overlays the whole screen. Its dismiss callback only hides it
    // again.
    if (showFolders) FolderManager(state, model) { showFolders = false }
}
