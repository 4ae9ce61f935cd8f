package org.garlanix.kotlin

import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import android.provider.OpenableColumns
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.InputChip
import java.io.IOException
import java.util.UUID
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reusable slot lambdas: the ones typed as RowScope extensions fit a button's content parameter,
 * and the plain ones fit icon, label or text slots such as the ListItem leadingContent that
 * FolderIcon fills.
 */
internal val PhotosLabel: @Composable () -> Unit = {
    Text("Photos")
}

internal val PhotosIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Photo,
        contentDescription = null
    )
}

internal val DocumentsLabel: @Composable () -> Unit = {
    Text("Documents")
}

internal val DocumentsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Description,
        contentDescription = null
    )
}

/**
 * Takes a RowScope receiver so it can be passed directly as a TextButton content block.
 */
internal val OkButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val CouldNotAttachFileText: @Composable () -> Unit = {
    Text("Could not attach file")
}

internal val DescriptionIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Description,
        contentDescription = null
    )
}

/**
 * Icon, a 12.dp gap and a label, laid out left to right in the button's row; the Share, Retry and
 * Restart variants below follow the same pattern.
 */
internal val CopyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Copy")
}

internal val ShareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Share,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Share")
}

internal val RetryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Retry from here")
}

internal val RestartButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.RestartAlt,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Restart from here")
}

/**
 * Several Cancel lambdas with identical content follow, one for each dialog that cancels.
 */
internal val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val CancelFolderButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val DeleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete")
}

internal val CancelRenameButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Unlike the other icons, this one carries a content description because it is meant to stand
 * alone as an icon button.
 */
internal val ManageFoldersIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.CreateNewFolder, contentDescription = "Manage conversation folders")
}

internal val NewFolderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("New folder")
}

internal val FolderIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Folder, contentDescription = null)
}

internal val SaveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save")
}

internal val CancelFolderDialogText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val FolderNameLabel: @Composable () -> Unit = {
    Text("Folder name")
}

internal val DeleteFolderButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete folder")
}

internal val CancelDeleteFolderText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * FolderManager passes this as the text of its delete-folder confirmation.
 */
internal val MoveConversationsText: @Composable () -> Unit = {
    Text("Its conversations will move to Unfiled.")
}

/**
 * Plus button that opens a menu offering a media picker and a document picker; while an import
 * runs, the button shows a spinner and is disabled, as it is while the app is busy.
 */
@Composable
fun AttachmentButton(state: AppState, model: MaiViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Controls whether the picker menu is open; each menu item closes it before launching its
    // picker.
    var expanded by remember { mutableStateOf(false) }
    // The state object itself is kept because importAttachments, a plain function, must write to
    // it; preparing is only a read-only view for this composable.
    val preparingState = remember { mutableStateOf(false) }
    val preparing by preparingState
    // An empty string means no error; any non-empty message opens the dialog at the bottom.
    val importErrorState = remember { mutableStateOf("") }
    var importError by importErrorState
    // Picked items are handed to importAttachments, which reports progress and failures through these states.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(8)) {
        // The contract above caps a pick at 8 items; a cancelled pick arrives as an empty list,
        // which importAttachments still runs with, so addAttachments then receives an empty list.
        importAttachments(scope, model, preparingState, context, state, importErrorState, it)
    }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        importAttachments(scope, model, preparingState, context, state, importErrorState, it)
    }
    Box {
        // Disabled while preparing, so a second import cannot start before the first one clears
        // its flag in finally.
        IconButton(
            onClick = { expanded = true },
            enabled = !preparing && !state.busy,
            modifier = Modifier.size(48.dp)
        ) {
            // Swaps the icon for a 20.dp progress spinner for as long as importAttachments holds
            // preparing true.
            if (preparing) CircularProgressIndicator(Modifier.size(20.dp)) else Icon(Icons.Outlined.Add, "Add photo or document")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // ImageAndVideo lets the user pick both photos and videos in one request.
            DropdownMenuItem(text = { Text("Photo or video") }, leadingIcon = { Icon(Icons.Outlined.Image, null) }, onClick = { expanded = false; imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) })
            // The scanAttachments setting only gates this document entry; when it is off, the item
            // stays visible but disabled, and its label says why.
            DropdownMenuItem(text = { Text(if (state.settings.scanAttachments) "Document" else "Document (scanning off)") }, leadingIcon = { Icon(Icons.Outlined.AttachFile, null) }, enabled = state.settings.scanAttachments, onClick = { expanded = false; documentPicker.launch(arrayOf("*/*")) })
        }
    }
    // Both dismissing and OK reset importError to the empty string, which removes the dialog on
    // the next composition.
    if (importError.isNotEmpty()) AlertDialog(onDismissRequest = { importError = "" }, confirmButton = { TextButton(onClick = { importError = "" }) { Text("OK") } }, title = { Text("Attachment error") }, text = { Text(importError) })
}

// Copies the picked files off the main thread and hands them to the model; on failure the
// copies are deleted and the message is shown.
private fun importAttachments(
    scope: CoroutineScope,
    model: MaiViewModel,
    importing: MutableState<Boolean>,
    context: Context,
    appState: AppState,
    error: MutableState<String>,
    uris: List<Uri>
) {
    // Launched in the scope from rememberCoroutineScope, so the work is tied to AttachmentButton's
    // lifetime in composition.
    scope.launch {
        importing.value = true
        // Shared with copyAttachments so rollback knows which files exist; for example, if the
        // second of three URIs cannot be opened, copied holds only the first, and only that file
        // is deleted.
        val copied = mutableListOf<Attachment>()
        try {
            // Blocking resolver queries and file copies run on the IO dispatcher; execution
            // returns to the launching context before addAttachments is called.
            withContext(Dispatchers.IO) { copyAttachments(uris, copied, context, appState) }
            model.addAttachments(copied)
        } catch (e: Exception) {
            // File.delete returns false rather than throwing when a file is missing, so a partly
            // written copy never interrupts the cleanup.
            copied.forEach { File(it.path).delete() }
            // An exception without a message yields an empty string, and AttachmentButton shows
            // its dialog only for a non-empty one.
            error.value = e.localizedMessage.orEmpty()
        } finally {
            // Runs on success and on failure, so the button re-enables in both cases.
            importing.value = false
        }
    }
}

/**
 * Menu entries meant for a DropdownMenu body, hence the ColumnScope receiver; the caller owns
 * expanded, and each item closes it before launching its picker.
 */
@Composable
private fun ColumnScope.attachmentMenuItems(
    state: AppState,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    expanded: MutableState<Boolean>
) {
    // Disabled for a remote host, the same rule that copyAttachments enforces by throwing on image
    // MIME types.
    DropdownMenuItem(text = { Text("Photos") }, leadingIcon = { Icon(Icons.Default.PhotoLibrary, null) }, enabled = !state.isRemote, onClick = {
        expanded.value = false
        photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    })
    // Files stays enabled for every host, and any MIME type can be picked.
    DropdownMenuItem(text = { Text("Files") }, leadingIcon = { Icon(Icons.Default.AttachFile, null) }, onClick = {
        expanded.value = false
        fileLauncher.launch(arrayOf("*/*"))
    })
    // Explains to the user why Photos is greyed out when the host is remote.
    if (state.isRemote) {
        Text(
            "Photos need a local vision model. This host accepts text documents.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Horizontal strip of the attachments waiting in the composer; it draws nothing when there are
 * none.
 */
@Composable
fun ComposerAttachments(items: List<Attachment>, model: MaiViewModel) {
    // The early return means an empty list adds no LazyRow and no bottom padding.
    if (items.isEmpty()) return
    LazyRow(
        contentPadding = PaddingValues(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys by path; LazyRow throws on duplicate keys, and copyAttachments gives each copy a
        // random UUID prefix, so two files with the same display name still get distinct keys.
        items(items.size, key = { items[it].path }) { index ->
            ComposerAttachmentItem(items, model, index)
        }
    }
}

// One composer attachment with a button that removes it (and its copy) again.
@Composable
private fun ComposerAttachmentItem(items: List<Attachment>, model: MaiViewModel, index: Int) {
    // index comes from items(items.size), so it is always within the list at the time of
    // composition.
    val item = items[index]
    // Tapping anywhere on the chip removes the attachment, not only the trailing close icon;
    // selected is fixed at false, so the chip never shows a selected state.
    InputChip(
        selected = false,
        onClick = { model.removeAttachment(item) },
        label = { Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = DescriptionIcon,
        trailingIcon = { Icon(Icons.Outlined.Close, "Remove ${item.name}") }
    )
}

// Copies each picked file into the app's storage, adding it to copied as soon as it exists so a
// later failure can delete it. Throws on the first file that cannot be read.
private fun copyAttachments(uris: List<Uri>, copied: MutableList<Attachment>, context: Context, appState: AppState) {
    // Copies land in filesDir/attachments; mkdirs creates the folder when it is missing, and its
    // false result when the folder already exists is ignored.
    val folder = context.filesDir.resolve("attachments").apply { mkdirs() }
    for (uri in uris) {
        // getType can return null, for example for some file URIs, so the generic binary type is
        // used instead.
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // A remote host takes no photos (see attachmentMenuItems).
        if (appState.isRemote && mime.startsWith("image/")) throw IllegalArgumentException("Photos need a local vision model. This host accepts text documents.")
        // Name lookup order: the provider's DISPLAY_NAME, then the URI's last path segment, then
        // "attachment"; for example, a URI with no display name and a last segment of "doc1"
        // yields "doc1". use closes the cursor.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"
        // substringAfterLast('/') keeps any slash in the name from reaching outside the folder, so
        // "a/b.txt" is stored as "<uuid>-b.txt".
        val target = File(folder, "${UUID.randomUUID()}-${name.substringAfterLast('/')}")
        // A null stream becomes an IOException naming the file, which importAttachments turns into
        // the dialog message.
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Could not read $name")
        // The Attachment keeps the stored path but the user-facing display name and the detected
        // MIME type.
        copied += Attachment(target.path, name, mime)
        // Both streams are closed by use even when copyTo throws partway through.
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
    }
}

/**
 * Shows a message's attachments: images that have a path are decoded and drawn up to 260.dp tall,
 * and every other attachment becomes a name chip.
 */
@Composable
fun MessageAttachments(items: List<Attachment>) {
    items.forEach { attachment ->
        if (attachment.mime.startsWith("image/") && attachment.path.isNotEmpty()) {
            // Keyed on the path, so recompositions reuse the decoded bitmap and only a new path
            // triggers another decode.
            val bitmap = remember(attachment.path) {
                // decodeFile returns null for a missing or unreadable file, and asImageBitmap is
                // then skipped.
                BitmapFactory.decodeFile(attachment.path)?.asImageBitmap()
            }
            // When decoding fails, nothing is drawn for that attachment, neither an image nor a
            // chip.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = attachment.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .padding(bottom = 8.dp),
                    contentScale = ContentScale.Fit
                )
            }
        } else {
            // The empty onClick makes the chip display only.
            SuggestionChip(
                onClick = {},
                label = { Text(attachment.name) },
                icon = { Icon(Icons.Default.Description, contentDescription = null) }
            )
        }
    }
}

// Shows the action sheet for one message and the edit, delete and rewind dialogs opened from it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActions(message: Message, state: AppState, model: MaiViewModel, onDismiss: () -> Unit) {
    // Used for the clipboard service, the share intent, and writing the saved file.
    val context = LocalContext.current
    // Editing, deleting and rewinding each open a dialog; while any of them is true the sheet
    // below is not composed, so a dialog replaces the sheet.
    val editing = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val rewinding = remember { mutableStateOf(false) }
    // Chooses between restart and retry wording and behaviour in the shared rewind dialog.
    val restartConfirmation = remember { mutableStateOf(false) }
    // Seeded once from message.text; with no key, the draft keeps the first text for as long as
    // this composable stays in composition.
    val draft = remember { mutableStateOf(message.text) }
    // The sheet stays open while the document picker runs, so the result still finds this launcher.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) context.contentResolver.openOutputStream(uri)?.use { it.write(message.text.toByteArray()) }
        // Runs whether or not a location was chosen, since a cancelled save delivers a null URI,
        // so the sheet closes in both cases.
        onDismiss()
    }
    // Rewinding needs host support and a remote ID on this message; a message with an empty
    // remoteID can never rewind.
    val canRewind = state.remote.canRewind && message.remoteID.isNotEmpty()
    
    // Retry needs an idle app and a user message; a remote host also needs a connection and
    // canRewind, while local mode needs a selected model name. For example, a connected remote
    // host with an empty remoteID gives false.
    val canRetry = !state.busy && message.role == "user" && (if (state.isRemote) state.remote.connected && canRewind else state.model.isNotEmpty())
    // && binds tighter than ||, so this reads as !isRemote || (canRewind && role is "user");
    // locally, both user and assistant messages can be edited, but remotely only user messages
    // with rewind support.
    val canEdit = !state.busy && listOf("user", "assistant").contains(message.role) && (!state.isRemote || canRewind && message.role == "user")
    // Locally, deletion only waits for the app to be idle; remotely, it also needs canRewind.
    val canDelete = !state.busy && (!state.isRemote || canRewind)
    if (!editing.value && !deleting.value && !rewinding.value) {
        ModalBottomSheet(onDismissRequest = onDismiss) {
            Column(Modifier.fillMaxWidth()) {
                // Copy, Share and Save are offered only when there is non-blank text to act on.
                if (message.text.isNotBlank()) {
                    // getSystemService with a class can return null, and the safe call then skips
                    // the copy but still dismisses.
                    AssistChip(onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("message", message.text))
                        onDismiss()
                    }, label = { Text("Copy") }, leadingIcon = { Icon(Icons.Default.ContentCopy, null) })
                    AssistChip(onClick = { shareMessage(context, message); onDismiss() }, label = { Text("Share") }, leadingIcon = { Icon(Icons.Default.Share, null) })
                    // Leaves the sheet open on purpose; the saver's result callback does the
                    // dismissing once the picker returns.
                    AssistChip(onClick = { saver.launch("message.txt") }, label = { Text("Save to phone") }, leadingIcon = { Icon(Icons.Default.Download, null) })
                }
                if (listOf("user", "assistant").contains(message.role)) {
                    // A remote edit of a user message resends it, so the label says so.
                    AssistChip(onClick = { editing.value = true }, label = { Text(if (message.role == "user" && state.isRemote) "Edit and resend" else "Edit") }, enabled = canEdit, leadingIcon = { Icon(Icons.Default.Edit, null) })
                }
                if (message.role == "user") {
                    // Restart and Retry share the rewinding dialog; each sets restartConfirmation
                    // before raising rewinding, so the dialog reads the right mode on its first
                    // composition.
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
                // Delete is shown for every role and gated only by canDelete.
                AssistChip(onClick = { deleting.value = true }, label = { Text("Delete") }, enabled = canDelete, leadingIcon = { Icon(Icons.Default.Delete, null) })
                // Explains the disabled buttons while a response streams; Copy, Share and Save
                // remain usable.
                if (state.busy) {
                    Text("These become available when the current response finishes.")
                }
            }
        }
    }
    if (rewinding.value) {
        // Dismissing calls onDismiss rather than clearing rewinding, so Cancel closes the whole
        // action UI; after confirm, closing is left to the onDismiss handed to rewindFrom.
        AlertDialog(onDismissRequest = onDismiss, confirmButton = {
            TextButton(onClick = { model.rewindFrom(message, restartConfirmation.value, onDismiss) }, enabled = canRetry) {
                // The confirm button re-checks canRetry, so it disables itself if the app turns
                // busy while the dialog is open.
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
        // Save stays enabled for a blank draft when the message has attachments, so the text can
        // be emptied while the attachments are kept.
        AlertDialog(onDismissRequest = onDismiss, confirmButton = {
            TextButton(onClick = {
                if (state.isRemote) {
                    // The remote path trims the draft before resending; the local path below saves
                    // the draft exactly as typed.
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
    // Both modes call the same model method; only the title and explanation differ, and the remote
    // one warns that later messages go too.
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

// Accessors for the state holders backing the message action sheet and its dialogs.
private fun getEditFlag(holder: MutableState<Boolean>): Boolean = holder.value

/**
 * Each setter writes the state object directly, so any composable reading it recomposes.
 */
private fun setEditFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getDeleteFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setDeleteFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getRetryDialogFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setRetryDialogFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun getRestartFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setRestartFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

/**
 * Read-only counterpart for string holders; no matching setter is defined here.
 */
private fun getTextValue(holder: MutableState<String>): String = holder.value

/**
 * Alternative sheet body built from full-width text buttons; it only flips the dialog flags it is
 * given, and the caller is expected to compose the dialogs that read them.
 */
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
    // The 24.dp bottom padding keeps the last button clear of the sheet's bottom edge.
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
        // Uses the string-based getSystemService with a cast, unlike the class-based lookup in
        // MessageActions.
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
        // Retry and Restart are offered only on user messages and differ only in the shouldRestart
        // value they write.
        if (message.role == "user") {
            // The restart flag is written before the dialog flag, so the retry dialog sees the
            // chosen mode on its first composition.
            TextButton(
                onClick = {
                    setRestartFlag(shouldRestart, false)
                    setRetryDialogFlag(showRetryDialog, true)
                },
                Modifier.fillMaxWidth(),
                enabled = canRetry,
            ) {
                Text("Retry from here")
            }
            TextButton(
                onClick = {
                    setRestartFlag(shouldRestart, true)
                    setRetryDialogFlag(showRetryDialog, true)
                },
                Modifier.fillMaxWidth(),
                enabled = canRetry,
            ) {
                Text("Restart from here")
            }
        }
        // Edit is listed for every role here; canEdit alone decides whether it works.
        TextButton(
            onClick = { setEditFlag(showEditDialog, true) },
            Modifier.fillMaxWidth(),
            enabled = canEdit,
        ) {
            Icon(Icons.Outlined.Edit, null)
            Spacer(Modifier.width(12.dp))
            Text(if (appState.isRemote) "Edit and resend" else "Edit")
        }
        // On a remote host, deleting removes later messages too, hence "Delete from here".
        TextButton(
            onClick = { setDeleteFlag(showDeleteDialog, true) },
            Modifier.fillMaxWidth(),
            enabled = canDelete,
        ) {
            Icon(Icons.Outlined.DeleteOutline, null)
            Spacer(Modifier.width(12.dp))
            Text(if (appState.isRemote) "Delete from here" else "Delete")
        }
        // Shown only on remote hosts when historyExposed is false, which explains why the editing
        // actions may be disabled.
        if (appState.isRemote && !historyExposed) {
            Text(
                "This host has not exposed editable history for this message.",
                Modifier.padding(24.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Sends the message text as text/plain through a system chooser.
 */
private fun shareMessage(context: Context, message: Message) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message.text)
    }
    // createChooser shows the app picker every time, rather than reusing a default share target.
    context.startActivity(Intent.createChooser(intent, "Share message"))
}

/**
 * Confirm button whose label and action both follow shouldRestart, which is read at composition
 * time for the label and again at click time for the action.
 */
@Composable
private fun MessageActionsRetryButton(
    state: AppState,
    viewModel: MaiViewModel,
    message: Message,
    onDismiss: () -> Unit,
    enabled: Boolean,
    shouldRestart: MutableState<Boolean>,
) {
    TextButton(
        onClick = { onRetryClick(state, viewModel, message, onDismiss, shouldRestart) },
        enabled = enabled,
    ) {
        Text(if (getRestartFlag(shouldRestart)) "Restart from here" else "Retry from here")
    }
}

/**
 * Picks restartFromUser or retryFrom by the restart flag, passing only the message id, then
 * dismisses immediately rather than handing onDismiss to the model.
 */
private fun onRetryClick(
    state: AppState,
    viewModel: MaiViewModel,
    message: Message,
    onDismiss: () -> Unit,
    shouldRestart: MutableState<Boolean>,
) {
    if (getRestartFlag(shouldRestart)) {
        viewModel.restartFromUser(message.id)
    } else {
        viewModel.retryFrom(message.id)
    }
    onDismiss()
}

/**
 * Overload of the public MessageActions with separate copy and save callbacks; every action here
 * goes through model.command with a name chosen by host mode.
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
    // A delegated state var, so the write in the Restart row is visible to retry() within the same
    // click.
    var restart by remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    // Reseeded from message.text each time the editor opens (see the "Edit text" row), so
    // abandoned edits do not carry over.
    var editText by remember { mutableStateOf(message.text) }

    fun retry() {
        // Four command names from two flags: remote with restart gives "remoteRestart", remote
        // without gives "remoteRetry", local with restart gives "restartMessage", and local
        // without gives "retryMessage".
        model.command(if (state.isRemote) if (restart) "remoteRestart" else "remoteRetry" else if (restart) "restartMessage" else "retryMessage", "id" to message.id)
        onDismissRequest()
    }

    fun edit() {
        // Sends the edited text untrimmed, under "remoteEdit" or "editMessage".
        model.command(if (state.isRemote) "remoteEdit" else "editMessage", "id" to message.id, "text" to editText)
        onDismissRequest()
    }

    fun delete() {
        model.command(if (state.isRemote) "remoteDelete" else "deleteMessage", "id" to message.id)
        onDismissRequest()
    }

    // The early returns make the editor, the delete confirmation and the main menu mutually
    // exclusive, with the editor checked first.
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
        // Returning here skips composing the main menu dialog while the editor is up.
        return
    }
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
        // The same early return applies for the delete confirmation.
        return
    }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Message") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The copy callback receives the text, while the save callback below receives the
                // message id.
                Text("Copy text", Modifier.fillMaxWidth().clickable { onCopiedMessage(message.text); onDismissRequest() }.padding(vertical = 10.dp))
                Text("Save to phone", Modifier.fillMaxWidth().clickable { onSavedMessage(message.id); onDismissRequest() }.padding(vertical = 10.dp))
                Text("Retry (regenerate)", Modifier.fillMaxWidth().clickable { retry() }.padding(vertical = 10.dp))
                // Sets restart before calling retry(), which therefore sends a restart command for
                // the same message.
                Text("Restart from here", Modifier.fillMaxWidth().clickable { restart = true; retry() }.padding(vertical = 10.dp))
                Text("Edit text", Modifier.fillMaxWidth().clickable { editText = message.text; editing.value = true }.padding(vertical = 10.dp))
                // Opens a confirmation first; the delete command is only sent from that dialog.
                Text("Delete", Modifier.fillMaxWidth().clickable { confirmDelete.value = true }.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismissRequest) { Text("Close") }
        },
    )
}

/**
 * Folder picker row: a text button that names the current folder and opens a menu, plus an icon
 * button that opens FolderManager.
 */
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
                // "all" and "unfiled" are fixed labels; any other id is looked up in
                // state.folders, and an unknown id falls back to "All chats".
                Text(when (state.folderID) { "all" -> "All chats"; "unfiled" -> "Unfiled"; else -> state.folders.firstOrNull { it.id == state.folderID }?.name ?: "All chats" })
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = folderMenu, onDismissRequest = { folderMenu = false }) {
                // The two pseudo folders are prepended, so the menu always starts with "All chats"
                // and "Unfiled".
                listOf(ChatFolder("all", "All chats"), ChatFolder("unfiled", "Unfiled") ).plus(state.folders).forEach { folder ->
                    DropdownMenuItem(text = { Text(folder.name) }, onClick = { model.command("selectFolder", "id" to folder.id); folderMenu = false })
                }
            }
        }
        IconButton(onClick = { showFolders = true }) {
            Icon(Icons.Outlined.Add, contentDescription = "Manage folders")
        }
    }

    // FolderManager closes itself by resetting showFolders through its onDismiss.
    if (showFolders) FolderManager(state, model) { showFolders = false }
}

/**
 * Exposed-dropdown variant with only "Unfiled" as a pseudo folder; there is no "all" entry here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderSelector(
    current: String,
    folders: List<ChatFolder>,
    model: MaiViewModel
) {
    var expanded by remember { mutableStateOf(false) }
    // An id that matches no folder, including "unfiled" itself, is labelled "Unfiled".
    val name = folders.firstOrNull { it.id == current }?.name ?: "Unfiled"
    // Each anchor tap toggles the menu; picking an item or dismissing closes it.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        // The field is read-only and ignores input; it only displays the current folder's name and
        // anchors the menu.
        OutlinedTextField(
            value = name,
            onValueChange = {},
            readOnly = true,
            leadingIcon = { Icon(Icons.Outlined.Folder, null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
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
 * Bottom sheet that moves one chat: each row sends "moveChat" with the chat id and the chosen
 * folder id, then closes the sheet.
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
            // The chat title is interpolated into the heading so the user sees which chat is
            // moving.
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

// Folder manager bottom sheet with its create, rename and delete dialogs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderManager(state: AppState, model: MaiViewModel, onDismiss: () -> Unit) {
    // A non-null selected means renaming that folder, isCreating means a new folder, and a
    // non-null pendingDelete means confirming a delete.
    val selected = remember { mutableStateOf<ChatFolder?>(null) }
    val isCreating = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<ChatFolder?>(null) }
    // The sheet body writes these three flags through folderManagerSheetContent, and the dialogs
    // below read them.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        folderManagerSheetContent(state, isCreating, selected, pendingDelete, this)
    }
    // One editor dialog serves both create and rename; it opens when either flag is set.
    if (isCreatingFolder(isCreating) || selectedFolder(selected) != null) {
        val folder = selectedFolder(selected)
        // Keyed on the folder id, so picking another folder reseeds the field with its name, while
        // a new folder starts empty.
        val name = remember(folder?.id) { mutableStateOf(folder?.name.orEmpty()) }
        // Clears both flags, so neither creating nor renaming survives a cancel.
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
    // The confirmation exists only while a folder is pending; Cancel and dismiss clear it back to
    // null.
    pendingDeleteFolder(pendingDelete)?.let { folder ->
        AlertDialog(onDismissRequest = { setPendingDeleteFolder(pendingDelete, null) }, confirmButton = {
            TextButton(onClick = { confirmFolderDelete(model, folder, pendingDelete) }) { Text("Delete") }
        }, dismissButton = { TextButton(onClick = { setPendingDeleteFolder(pendingDelete, null) }) { Text("Cancel") } }, title = { Text("Delete ${folder.name}?") }, text = MoveConversationsText)
    }
}

/**
 * Thin accessors over the FolderManager state holders, so the dialogs and helpers share one set of
 * flags.
 */
private fun selectedFolder(state: MutableState<ChatFolder?>) = state.value

private fun isCreatingFolder(state: MutableState<Boolean>) = state.value

private fun setCreatingFolder(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pendingDeleteFolder(state: MutableState<ChatFolder?>) = state.value

private fun setSelectedFolder(state: MutableState<ChatFolder?>, value: ChatFolder?) { state.value = value }

private fun setPendingDeleteFolder(state: MutableState<ChatFolder?>, value: ChatFolder?) { state.value = value }

private fun folderNameText(name: MutableState<String>) = name.value

private fun setFolderNameText(name: MutableState<String>, value: String) { name.value = value }

// Saves a new folder (empty id) or renames the selected one, then closes the dialog.
private fun confirmFolderEdit(model: MaiViewModel, selected: MutableState<ChatFolder?>, name: MutableState<String>, isCreating: MutableState<Boolean>) {
    // An empty id asks the model to create a folder, and any other id renames that one; for
    // example, no selection and " Work " sends id "" with name "Work".
    model.command("saveFolder", "id" to (selectedFolder(selected)?.id ?: ""), "name" to folderNameText(name).trim())
    // Both flags are cleared after sending, which closes the editor whichever mode it was in.
    setCreatingFolder(isCreating, false)
    setSelectedFolder(selected, null)
}

// The engine moves the folder's chats to "unfiled".
private fun confirmFolderDelete(model: MaiViewModel, folder: ChatFolder, pendingDelete: MutableState<ChatFolder?>) {
    // The command carries only the folder id; the dialog then closes by clearing pendingDelete.
    model.command("removeFolder", "id" to folder.id)
    setPendingDeleteFolder(pendingDelete, null)
}

// The sheet's body: "New folder", then each folder with rename and delete buttons.
@Composable
private fun folderManagerSheetContent(state: AppState, isCreating: MutableState<Boolean>, selected: MutableState<ChatFolder?>, pendingDelete: MutableState<ChatFolder?>, scope: ColumnScope) = with(scope) {
    // with(scope) brings the sheet's ColumnScope into reach so Modifier.align can place the button
    // at the start.
    TextButton(onClick = { setCreatingFolder(isCreating, true) }, modifier = Modifier.align(Alignment.Start).padding(horizontal = 12.dp), content = NewFolderButtonContent)
    // Only real folders are listed; the pseudo folders "all" and "unfiled" cannot be renamed or
    // deleted here.
    for (folder in state.folders) {
        ListItem(headlineContent = { Text(folder.name) }, leadingContent = FolderIcon, trailingContent = {
            Row {
                // Selecting a folder opens the rename editor, seeded by the remember(folder?.id)
                // in FolderManager.
                IconButton(onClick = { setSelectedFolder(selected, folder) }) { Icon(Icons.Outlined.Edit, "Rename ${folder.name}") }
                IconButton(onClick = { setPendingDeleteFolder(pendingDelete, folder) }) { Icon(Icons.Outlined.DeleteOutline, "Delete ${folder.name}") }
            }
        })
    }
}

/**
 * Horizontally scrolling row of attachment names, each a rounded surface, with long names cut off
 * with an ellipsis; it draws nothing for an empty list.
 */
@Composable
internal fun MessageAttachmentNames(
    attachments: List<Attachment>
) {
    if (attachments.isEmpty()) return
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

/**
 * Small action row under a message: copy, a stop button during generation, and an overflow menu
 * whose only entry is "Move chat".
 */
@Composable
internal fun MessageActionsRow(
    message: Message,
    state: AppState,
    model: MaiViewModel,
    onMoveChat: () -> Unit
) {
    // The Compose clipboard takes an AnnotatedString, so the plain text is wrapped before setting.
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This copies the raw text as it is held in the message.
            IconButton(onClick = { clipboard.setText(AnnotatedString(message.text)) }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.ContentCopy, "Copy message", modifier = Modifier.size(16.dp))
            }
            // Stop appears only while busy, on the last active message, when that message is from
            // the assistant; for example, a finished assistant reply shows no Stop button.
            if (state.busy && message.id == state.activeMessages.lastOrNull()?.id && message.role == "assistant") {
                // "stopGeneration" is sent without arguments.
                IconButton(onClick = { model.command("stopGeneration") }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Stop, "Stop response", modifier = Modifier.size(16.dp))
                }
            }
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.MoreVert, "More message actions", modifier = Modifier.size(16.dp))
            }
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The menu closes before onMoveChat runs, leaving the move UI to the caller.
            DropdownMenuItem(text = { Text("Move chat") }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.DriveFileMove, null) }, onClick = { menuOpen = false; onMoveChat() })
        }
    }
}

/**
 * Folder chooser that fills the size its caller gives; its menu selects a folder or opens the
 * create dialog or the FolderManagerSheet.
 */
@Composable
fun FolderMenuSelector(state: AppState, model: MaiViewModel) {
    // rememberSaveable keeps the menu and both dialogs open across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    var createOpen by rememberSaveable { mutableStateOf(false) }
    var manageOpen by rememberSaveable { mutableStateOf(false) }
    // Pseudo ids such as "unfiled" match no folder, so current is null and the label reads "No
    // folder".
    val current = state.folders.find { it.id == state.folderID }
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
            // "No folder" selects the "unfiled" pseudo folder.
            DropdownMenuItem(text = { Text("No folder") }, onClick = { open = false; model.command("selectFolder", "id" to "unfiled") })
            for (folder in state.folders) {
                // A check mark marks the folder that is currently selected; all others show a
                // folder icon.
                DropdownMenuItem(text = { Text(folder.name) }, leadingIcon = { Icon(if (folder.id == state.folderID) Icons.Default.Check else Icons.Default.Folder, null) }, onClick = { open = false; model.command("selectFolder", "id" to folder.id) })
            }
            DropdownMenuItem(text = { Text("New folder") }, leadingIcon = { Icon(Icons.Default.CreateNewFolder, null) }, onClick = { open = false; createOpen = true })
            DropdownMenuItem(text = { Text("Manage folders") }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = { open = false; manageOpen = true })
        }
    }
    if (createOpen) {
        // Saveable inside the if, so the draft name survives rotation while the dialog is open.
        var name by rememberSaveable { mutableStateOf("") }
        // Cancel closes the dialog and clears the draft, so the next "New folder" starts empty.
        val cancel = { createOpen = false; name = "" }
        // Create sends an empty id with the trimmed name, then reuses cancel to close and clear
        // the field; it is enabled only for a non-blank name.
        AlertDialog(onDismissRequest = cancel, title = { Text("New folder") }, text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) }, confirmButton = { TextButton(onClick = { model.command("saveFolder", "id" to "", "name" to name.trim()); cancel() }, enabled = name.isNotBlank()) { Text("Create") } }, dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } })
    }
    // The sheet closes itself through the lambda, which resets manageOpen.
    if (manageOpen) FolderManagerSheet(state, model) { manageOpen = false }
}

/**
 * Radio-style move sheet: each row shows whether the chat is already in that folder and moves it
 * there when tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MoveChatRadioSheet(state: AppState, chat: ChatSummary, model: MaiViewModel, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Rows are placed directly in the sheet's column, with no extra container.
        Text("Move chat", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.headlineSmall)
        // "No folder" shows as selected when the chat is "unfiled". Every choice sends the command
        // first and then closes the sheet.
        ListItem(headlineContent = { Text("No folder") }, leadingContent = { Icon(if (chat.folderID == "unfiled") Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked, null) }, modifier = Modifier.clickable { model.command("moveChat", "id" to chat.id, "folderID" to "unfiled"); onDismiss() })
        // A row shows as checked when the chat's folderID equals that folder's id.
        for (folder in state.folders) ListItem(headlineContent = { Text(folder.name) }, leadingContent = { Icon(if (chat.folderID == folder.id) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked, null) }, modifier = Modifier.clickable { model.command("moveChat", "id" to chat.id, "folderID" to folder.id); onDismiss() })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderManagerSheet(state: AppState, model: MaiViewModel, onDismiss: () -> Unit) {
    // Plain `remember` means the edit and delete targets are lost if the activity is recreated,
    // unlike the saveable flags in `FolderMenuSelector`.
    var editing by remember { mutableStateOf<ChatFolder?>(null) }
    // editorOpen opens the editor for a new folder, while a non-null editing opens it to rename
    // that folder.
    var editorOpen by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<ChatFolder?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(20.dp)) {
            Text("Conversation folders", style = MaterialTheme.typography.headlineSmall)
            // Opens the editor with editing still null, so the dialog titles itself "New folder"
            // and saves with an empty id.
            TextButton(onClick = { editorOpen = true }) { Text("New folder") }
            for (folder in state.folders) {
                ListItem(
                    headlineContent = { Text(folder.name) },
                    leadingContent = { Icon(Icons.Default.Folder, null) },
                    trailingContent = {
                        Row {
                            // Sets only the rename target; the name field is not filled from the
                            // folder, so renaming starts from whatever name holds.
                            IconButton(onClick = { editing = folder }) { Icon(Icons.Outlined.Edit, "Rename ${folder.name}") }
                            IconButton(onClick = { deleting = folder }) { Icon(Icons.Outlined.DeleteOutline, "Delete ${folder.name}") }
                        }
                    }
                )
            }
        }
    }
    // One saveable name field is shared by create and rename.
    var name by rememberSaveable { mutableStateOf("") }
    // Closing clears both editor triggers and the draft name.
    val closeEditor = { editorOpen = false; editing = null; name = "" }
    // The editor opens for a new folder or when a folder is picked for renaming.
    if (editorOpen || editing != null) {
        // Save sends the name as typed, with an empty id for a new folder, then clears both editor
        // triggers.
        AlertDialog(onDismissRequest = closeEditor, title = { Text(if (editing == null) "New folder" else "Rename folder") }, text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }) }, confirmButton = { TextButton(onClick = { model.command("saveFolder", "id" to (editing?.id ?: ""), "name" to name); editorOpen = false; editing = null }, enabled = name.isNotBlank()) { Text("Save") } }, dismissButton = { TextButton(onClick = closeEditor) { Text("Cancel") } })
    }
    // A local copy lets the compiler smart-cast the delegated state to non-null inside the dialog.
    val target = deleting
    if (target != null) {
        // Confirming sends "removeFolder" for the target's id and clears deleting, which removes
        // the dialog.
        AlertDialog(onDismissRequest = { deleting = null }, title = { Text("Delete folder") }, text = { Text("“${target.name}” will be removed. Chats in it will not be deleted.") }, confirmButton = { TextButton(onClick = { model.command("removeFolder", "id" to target.id); deleting = null }) { Text("Delete") } }, dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } })
    }
}
