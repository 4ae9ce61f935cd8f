package org.garlanix.kotlin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Accessors for the state holders backing the message action sheet and its dialogs.
private fun getEditFlag(holder: MutableState<Boolean>): Boolean = holder.value

/**
 * Writing holder.value recomposes every composable that reads the holder, which is how these flags
 * open and close dialogs.
 */
private fun setEditFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getDeleteFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setDeleteFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getSheetFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setSheetFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getRestartFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setRestartFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getTextValue(holder: MutableState<String>): String = holder.value

@Composable
private fun ColumnScope.MessageActionsSheetContent(
    message: Message,
    context: Context,
    onDismiss: () -> Unit,
    canEdit: Boolean,
    canRetry: Boolean,
    canDelete: Boolean,
    appState: AppState,
    historyExposed: Boolean,
    shouldRestart: MutableState<Boolean>,
    showRetryDialog: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "Message",
            Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        TextButton(
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("PocketMai", message.text))
                onDismiss()
            },
            Modifier.fillMaxWidth(),
        ) {
            Text("Copy")
        }
        TextButton(
            onClick = {
                shareMessage(context, message)
                onDismiss()
            },
            Modifier.fillMaxWidth(),
        ) {
            Text("Share")
        }
        // Retry and restart are offered only for messages whose role is "user".
        if (message.role == "user") {
            // Clears the restart flag before opening the shared retry dialog, so the dialog's
            // label and action both take the retry path instead of a value left by an earlier
            // restart.
            TextButton(
                onClick = {
                    setRestartFlag(shouldRestart, false)
                    setSheetFlag(showRetryDialog, true)
                },
                Modifier.fillMaxWidth(),
                enabled = canRetry,
            ) {
                Text("Retry from here")
            }
            // Same dialog as retry. Setting the flag to true first makes the label read "Restart
            // from here" and the click call restartFromUser.
            TextButton(
                onClick = {
                    setRestartFlag(shouldRestart, true)
                    setSheetFlag(showRetryDialog, true)
                },
                Modifier.fillMaxWidth(),
                enabled = canRetry,
            ) {
                Text("Restart from here")
            }
        }
        // Edit and delete only raise their dialog flag and leave the sheet open, unlike copy and
        // share, which dismiss it.
        TextButton(
            onClick = { setEditFlag(showEditDialog, true) },
            Modifier.fillMaxWidth(),
            enabled = canEdit,
        ) {
            Icon(Icons.Outlined.Edit, null)
            Spacer(Modifier.width(12.dp))
            Text(if (appState.isRemote()) "Edit and resend" else "Edit")
        }
        TextButton(
            onClick = { setDeleteFlag(showDeleteDialog, true) },
            Modifier.fillMaxWidth(),
            enabled = canDelete,
        ) {
            Icon(Icons.Outlined.DeleteOutline, null)
            Spacer(Modifier.width(12.dp))
            Text(if (appState.isRemote()) "Delete from here" else "Delete")
        }
        // Shown only for a remote host that has not exposed history, as the reason edit and delete
        // may be disabled.
        if (appState.isRemote() && !historyExposed) {
            Text(
                "This host has not exposed editable history for this message.",
                Modifier.padding(24.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun shareMessage(context: Context, message: Message) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message.text)
    }
    // Wraps the send intent in a chooser so the user picks the target app each time.
    context.startActivity(Intent.createChooser(intent, "Share message"))
}

@Composable
private fun MessageActionsRetryButton(
    states: AppState,
    viewModel: MaiViewModel,
    message: Message,
    onDismiss: () -> Unit,
    enabled: Boolean,
    shouldRestart: MutableState<Boolean>,
) {
    TextButton(
        onClick = { onRetryClick(states, viewModel, message, onDismiss, shouldRestart) },
        enabled = enabled,
    ) {
        Text(if (getRestartFlag(shouldRestart)) "Restart from here" else "Retry from here")
    }
}

private fun onRetryClick(
    states: AppState,
    viewModel: MaiViewModel,
    message: Message,
    onDismiss: () -> Unit,
    shouldRestart: MutableState<Boolean>,
) {
    // The flag set by the sheet button picks the action. True calls restartFromUser and false
    // calls retryFrom, both with this message's id.
    if (getRestartFlag(shouldRestart)) {
        viewModel.restartFromUser(message.id)
    } else {
        viewModel.retryFrom(message.id)
    }
    // Dismisses only after the view-model call has been made.
    onDismiss()
}
