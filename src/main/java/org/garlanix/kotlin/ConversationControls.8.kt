package org.garlanix.kotlin

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Folder manager bottom sheet with its create, rename and delete dialogs.
@Composable
private fun FolderManager(state: AppState, model: MaiViewModel, onDismiss: () -> Unit) {
    val selected = remember { mutableStateOf<ChatFolder?>(null) }
    val isCreating = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<ChatFolder?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        folderManagerSheetContent(state, isCreating, selected, pendingDelete, this)
    }
    // One dialog serves both create and rename. Save stays disabled while the name is blank.
    if (isCreatingFolder(isCreating) || selectedFolder(selected) != null) {
        val folder = selectedFolder(selected)
        // Keyed on the folder id so the field refills when a different folder is selected. When
        // creating, the id is null and the field starts empty.
        val name = remember(folder?.id) { mutableStateOf(folder?.name.orEmpty()) }
        // Clears both flags so the dialog closes whether it was opened for creating or renaming.
        val close = {
            setCreatingFolder(isCreating, false)
            setSelectedFolder(selected, null)
        }
        AlertDialog(onDismissRequest = close, confirmButton = {
            TextButton(onClick = { confirmFolderEdit(model, selected, name, isCreating) }, enabled = folderNameText(name).isNotBlank()) { Text("Save") }
        }, dismissButton = { TextButton(onClick = close) { Text("Cancel") } }, title = { Text(if (isCreatingFolder(isCreating)) "New folder" else "Rename folder") }, text = {
            OutlinedTextField(value = folderNameText(name), onValueChange = { setFolderNameText(name, it) }, singleLine = true, label = { Text("Folder name") })
        })
    }
    // Deletion has its own state, so its confirmation shows apart from the edit dialog. Cancel or
    // dismiss just clears it.
    pendingDeleteFolder(pendingDelete)?.let { folder ->
        AlertDialog(onDismissRequest = { setPendingDeleteFolder(pendingDelete, null) }, confirmButton = {
            TextButton(onClick = { confirmFolderDelete(model, folder, pendingDelete) }) { Text("Delete") }
        }, dismissButton = { TextButton(onClick = { setPendingDeleteFolder(pendingDelete, null) }) { Text("Cancel") } }, title = { Text("Delete ${folder.name}?") }, text = { Text("Chats in this folder will move to Main.") })
    }
}

private fun selectedFolder(state: MutableState<ChatFolder?>) = state.value

private fun isCreatingFolder(state: MutableState<Boolean>) = state.value

private fun setCreatingFolder(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pendingDeleteFolder(state: MutableState<ChatFolder?>) = state.value
