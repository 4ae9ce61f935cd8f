package org.garlanix.kotlin

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

// Shows the action sheet for one message and the edit, delete and rewind dialogs opened from it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActions(message: Message, state: AppState, model: MaiViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val editing = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val rewinding = remember { mutableStateOf(false) }
    val restartConfirmation = remember { mutableStateOf(false) }
    // The draft is seeded once and kept across recompositions. A later change to message.text does
    // not reset it.
    val draft = remember { mutableStateOf(message.text) }
    // Rewinding needs host support and a remote ID on this message. A message with an empty
    // remoteID cannot be targeted on the host.
    val canRewind = state.remote.canRewind && message.remoteID.isNotEmpty()
    
    // Retry and Restart apply only to user messages. Remote mode needs a live connection and
    // rewind support. Local mode needs a selected model, meaning a non-empty name.
    val canRetry = !state.busy && message.role == "user" && (if (state.isRemote) state.remote.connected && canRewind else state.model.isNotEmpty())
    // Remote edits are resent through a rewind, so there only user messages qualify. Locally both
    // user and assistant text can be edited.
    val canAct = !state.busy && listOf("user", "assistant").contains(message.role) && (!state.isRemote || canRewind && message.role == "user")
    // Local deletes are allowed whenever nothing is running. Remote deletes rewind the host, so
    // they need rewind support.
    val canDelete = !state.busy && (!state.isRemote || canRewind)
    // The sheet is hidden while any dialog is open, so only one surface shows at a time. Every
    // dialog's dismiss closes the whole flow through onDismiss.
    if (!editing.value && !deleting.value && !rewinding.value) {
        ModalBottomSheet(onDismissRequest = onDismiss) {
            Column(Modifier.fillMaxWidth()) {
                if (message.text.isNotBlank()) {
                    AssistChip(onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("message", message.text))
                        onDismiss()
                    }, label = { Text("Copy") }, leadingIcon = { Icon(Icons.Default.ContentCopy, null) })
                }
                if (listOf("user", "assistant").contains(message.role)) {
                    AssistChip(onClick = { editing.value = true }, label = { Text(if (message.role == "user" && state.isRemote) "Edit and resend" else "Edit") }, enabled = canAct, leadingIcon = { Icon(Icons.Default.Edit, null) })
                }
                if (message.role == "user") {
                    // Restart and Retry share the rewind dialog. This flag, set before opening it,
                    // picks the mode passed to rewindFrom.
                    AssistChip(onClick = {
                        restartConfirmation.value = true
                        rewinding.value = true
                    }, label = { Text("Restart") }, enabled = canRetry, leadingIcon = { Icon(Icons.Default.History, null) })
                    AssistChip(
                        onClick = {
                            restartConfirmation.value = false
                            rewinding.value = true
                        },
                        label = { Text("Retry") },
                        enabled = canRetry,
                        leadingIcon = { Icon(Icons.Default.Refresh, null) })
                }
                AssistChip(onClick = { deleting.value = true }, label = { Text("Delete") }, enabled = canDelete, leadingIcon = { Icon(Icons.Default.Delete, null) })
                if (state.busy) {
                    Text("These become available when the current response finishes.")
                }
            }
        }
    }
    if (rewinding.value) {
        AlertDialog(onDismissRequest = onDismiss, confirmButton = {
            TextButton(onClick = { model.rewindFrom(message, restartConfirmation.value, onDismiss) }, enabled = canRetry) {
                Text(if (restartConfirmation.value) "Restart" else "Retry")
            }
        }, dismissButton = {
            TextButton(onDismiss) {
                Text("Cancel")
            }
        }, title = {
            Text(if (restartConfirmation.value) "Restart from here?" else "Retry from here?")
        }, text = {
            Text(if (restartConfirmation.value) "All current messages will be removed before starting again from this message." else "Messages after this point will be removed before the response is regenerated.")
        })
    }
    if (editing.value) {
        AlertDialog(onDismissRequest = onDismiss, confirmButton = {
            TextButton(onClick = {
                if (state.isRemote) {
                    // Remote resends get trimmed text, while local saves keep the draft exactly as
                    // typed.
                    model.resendEdited(message, draft.value.trim(), onDismiss)
                } else {
                    model.saveEdit(message, draft.value, onDismiss)
                }
            }, enabled = draft.value.isNotBlank() || message.attachments.isNotEmpty()) { Text(if (state.isRemote) "Resend" else "Save") }
        }, dismissButton = {
            TextButton(onDismiss) { Text("Cancel") }
        }, title = {
            Text(if (state.isRemote) "Edit and resend" else "Edit message")
        }, text = {
            OutlinedTextField(draft.value, { draft.value = it }, modifier = Modifier.fillMaxWidth(), maxLines = 12, minLines = 4)
        })
    }
    if (deleting.value) {
        AlertDialog(onDismissRequest = onDismiss, confirmButton = {
            TextButton({ model.deleteMessageWithRemoteRewind(message, onDismiss) }) { Text("Delete") }
        }, dismissButton = {
            TextButton(onDismiss) { Text("Cancel") }
        }, title = {
            Text(if (state.isRemote) "Delete this message and later messages?" else "Delete message?")
        }, text = {
            Text(
                if (state.isRemote) "The remote host will rewind this conversation to before this message." else "This removes the message from the saved conversation."
            )
        })
    }
}
