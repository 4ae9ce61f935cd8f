package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun MessageAttachments(
    attachments: List<Attachment>
) {
    // Returning early with no attachments avoids an empty row taking space in the layout.
    if (attachments.isEmpty()) return
    // The row scrolls horizontally instead of wrapping, and each name is kept to one ellipsized
    // line.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (attachment in attachments) {
            Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
                Text(attachment.name, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
internal fun MessageActions(
    message: Message,
    state: AppState,
    model: MaiViewModel,
    onMoveChat: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This copies the raw `content` string as it is held in the message.
            IconButton(onClick = { clipboard.setText(AnnotatedString(message.content)) }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.ContentCopy, "Copy message", modifier = Modifier.size(16.dp))
            }
            // The stop button appears only on the newest message, only while loading, and only if
            // that message is from the assistant, so older replies never show it.
            if (state.isLoading && message.id == state.messages.lastOrNull()?.id && message.role == MessageRole.Assistant) {
                IconButton(onClick = { model.command("stopGeneration") }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Stop, "Stop response", modifier = Modifier.size(16.dp))
                }
            }
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.MoreVert, "More message actions", modifier = Modifier.size(16.dp))
            }
        }
        // Placing the menu in the same `Box` as the buttons anchors it to them. Dismissing it only
        // resets `menuOpen`.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The menu is closed before `onMoveChat` runs, so it doesn't stay open behind whatever
            // the callback shows.
            DropdownMenuItem(text = { Text("Move chat") }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.DriveFileMove, null) }, onClick = { menuOpen = false; onMoveChat() })
        }
    }
}

@Composable
fun FolderSelector(state: AppState, model: MaiViewModel) {
    // These flags use `rememberSaveable`, so an open menu, create dialog or manager sheet survives
    // recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    var createOpen by rememberSaveable { mutableStateOf(false) }
    var manageOpen by rememberSaveable { mutableStateOf(false) }
    // This is null when the selected id matches no folder, and the label then falls back to "No
    // folder".
    val current = state.folders.find { it.id == state.selectedFolderId }
    Box {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxSize().clickable { open = true }) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Folder, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(current?.name ?: "No folder", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, "Choose conversation folder")
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("No folder") }, onClick = { open = false; model.command("selectFolder", "id" to "") })
            for (folder in state.folders) {
                DropdownMenuItem(text = { Text(folder.name) }, leadingIcon = { Icon(if (folder.id == state.selectedFolderId) Icons.Default.Check else Icons.Default.Folder, null) }, onClick = { open = false; model.command("selectFolder", "id" to folder.id) })
            }
            DropdownMenuItem(text = { Text("New folder") }, leadingIcon = { Icon(Icons.Default.CreateNewFolder, null) }, onClick = { open = false; createOpen = true })
            DropdownMenuItem(text = { Text("Manage folders") }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = { open = false; manageOpen = true })
        }
    }
    if (createOpen) {
        // This state lives inside the `if`, so it is dropped whenever the dialog leaves
        // composition. `rememberSaveable` keeps the typed text across recreation only while the
        // dialog is open.
        var name by rememberSaveable { mutableStateOf("") }
        val cancel = { createOpen = false; name = "" }
        // Create stays disabled for blank input, and the name is sent trimmed. `cancel()` runs
        // after the command so the dialog both closes and clears its text.
        AlertDialog(onDismissRequest = cancel, title = { Text("New folder") }, text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) }, confirmButton = { TextButton(onClick = { model.command("saveFolder", "id" to "", "name" to name.trim()); cancel() }, enabled = name.isNotBlank()) { Text("Create") } }, dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } })
    }
    // The manager's `onDismiss` only clears `manageOpen`. Reopening it recomposes the sheet from
    // fresh state.
    if (manageOpen) FolderManager(state, model) { manageOpen = false }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MoveChatSheet(state: AppState, chat: ChatSummary, model: MaiViewModel, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Move chat", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.headlineSmall)
        // "No folder" shows as selected when `folderId` is null. Every choice sends the command
        // first and then closes the sheet.
        ListItem(headlineContent = { Text("No folder") }, leadingContent = { Icon(if (chat.folderId == null) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked, null) }, modifier = Modifier.clickable { model.command("moveChat", "chatId" to chat.id, "folderId" to ""); onDismiss() })
        for (folder in state.folders) ListItem(headlineContent = { Text(folder.name) }, leadingContent = { Icon(if (chat.folderId == folder.id) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked, null) }, modifier = Modifier.clickable { model.command("moveChat", "chatId" to chat.id, "folderId" to folder.id); onDismiss() })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderManager(state: AppState, model: MaiViewModel, onDismiss: () -> Unit) {
    // Plain `remember` means the edit and delete targets are lost if the activity is recreated,
    // unlike the saveable flags in `FolderSelector`.
    var editing by remember { mutableStateOf<ChatFolder?>(null) }
    var editorOpen by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<ChatFolder?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(20.dp)) {
            Text("Conversation folders", style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { editorOpen = true }) { Text("New folder") }
            for (folder in state.folders) {
                ListItem(
                    headlineContent = { Text(folder.name) },
                    leadingContent = { Icon(Icons.Default.Folder, null) },
                    trailingContent = {
                        Row {
                            IconButton(onClick = { editing = folder }) { Icon(Icons.Outlined.Edit, "Rename ${folder.name}") }
                            IconButton(onClick = { deleting = folder }) { Icon(Icons.Outlined.DeleteOutline, "Delete ${folder.name}") }
                        }
                    }
                )
            }
        }
    }
    // One text buffer serves both the new-folder and rename modes. `closeEditor` resets it
    // together with both mode flags.
    var name by rememberSaveable { mutableStateOf("") }
    val closeEditor = { editorOpen = false; editing = null; name = "" }
    // The editor opens for a new folder or when a folder is picked for renaming.
    if (editorOpen || editing != null) {
        // The saved id is the edited folder's id in rename mode and an empty string otherwise.
        // Saving closes the editor by clearing both `editorOpen` and `editing`.
        AlertDialog(onDismissRequest = closeEditor, title = { Text(if (editing == null) "New folder" else "Rename folder") }, text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }) }, confirmButton = { TextButton(onClick = { model.command("saveFolder", "id" to (editing?.id ?: ""), "name" to name); editorOpen = false; editing = null }, enabled = name.isNotBlank()) { Text("Save") } }, dismissButton = { TextButton(onClick = closeEditor) { Text("Cancel") } })
    }
    // The delegated `deleting` is copied to a local because a `by` property can't be smart-cast.
    // That lets the lambdas below use `target` as non-null.
    val target = deleting
    if (target != null) {
        AlertDialog(onDismissRequest = { deleting = null }, title = { Text("Delete folder") }, text = { Text("“${target.name}” will be removed. Chats in it will not be deleted.") }, confirmButton = { TextButton(onClick = { model.command("removeFolder", "id" to target.id); deleting = null }) { Text("Delete") } }, dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } })
    }
}
