/*
 * Compose screens for browsing a remote host's file workspace, where a user can list folders,
 * preview, edit, save, share, rename, delete and upload files. The screens never change
 * RemoteState themselves: every action is a string command sent to the view model, and the UI
 * redraws from the new state it publishes. RemoteWorkspaceScreen opens the workspace when the host
 * or folder changes and closes it when that pair changes or the screen leaves. RemoteFiles
 * switches between a folder list and a single-file view. The helper functions below copy file
 * bytes between content URIs and local files on the IO dispatcher.
 */
package org.garlanix.kotlin

import android.content.Context
import android.net.Uri
import android.content.Intent
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.CornerUpLeft
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.FolderOpen
import com.composables.icons.lucide.FolderPlus
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.X
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Full-screen workspace for the host and folder in remote. archivesOnly limits the list to folders
 * and .xdc files and sends "preview" as "true" when one is opened. onClose runs from both the
 * close icon and system back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteWorkspaceScreen(
    remote: RemoteState,
    model: MaiViewModel,
    archivesOnly: Boolean = false,
    onClose: () -> Unit
) {
    // This is keyed on the same pair as the open effect below. onDispose therefore runs before a
    // changed hostID or folder reopens the workspace, and again when the screen leaves
    // composition, so each workspaceOpen is followed by one workspaceClose.
    DisposableEffect(remote.hostID, remote.folder) {
        onDispose {
            model.command("workspaceClose")
        }
    }

    // The workspace is opened in files mode before the first browse is sent, and the browse starts
    // at the current browserPath.
    LaunchedEffect(remote.hostID, remote.folder) {
        model.command("workspaceOpen", "kind" to "files")
        model.command("browse", "path" to remote.browserPath)
    }

    // RemoteFiles registers its own BackHandler later, while a file is shown. The later handler
    // takes priority, so back first returns to the list and only closes the screen from the list.
    BackHandler(onBack = onClose)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Files")
                        Text(remote.folder, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClose) { Icon(Lucide.X, "Close") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The host's error is wrapped in a selection container so the user can copy it.
            if (remote.workspaceError.isNotEmpty()) {
                SelectionContainer {
                    Text(remote.workspaceError, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                }
            }
            // weight(1f) gives the file area all the height left below the error text.
            RemoteFiles(remote, model, archivesOnly, Modifier.weight(1f))
        }
    }
}


/**
 * Shows one of two modes, chosen by viewing: the folder list, or the open file with its path,
 * preview or editor. The name dialog at the end is shared by creating a folder and renaming an
 * entry.
 */
@Composable
private fun RemoteFiles(
    remote: RemoteState,
    model: MaiViewModel,
    archivesOnly: Boolean,
    modifier: Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds failures from local save, share and upload, kept apart from remote.workspaceError. It
    // is not saveable and is not cleared by later successes.
    var error by remember { mutableStateOf("") }
    // Not saveable. After recreation the filePath effect runs again and reseeds this from the
    // preview, with editing reset to false.
    var editText by remember { mutableStateOf("") }
    var viewing by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // A non-null value means the name dialog is open, and the value is the text in its field. An
    // empty string opens the dialog blank.
    var newFolderName by rememberSaveable { mutableStateOf<String?>(null) }
    // Set while the name dialog renames this path instead of creating a folder.
    var renamePath by rememberSaveable { mutableStateOf<String?>(null) }
    // The editable path field, seeded from browserPath. The effect below overwrites it whenever
    // browserPath changes, so text typed but not submitted is lost on navigation.
    var pathInput by rememberSaveable { mutableStateOf(remote.browserPath) }

    LaunchedEffect(remote.browserPath) {
        pathInput = remote.browserPath
    }
    // Opening a file always starts in read mode with the editor seeded from the preview. A null
    // preview seeds an empty string. This only fires when filePath changes; reopening the same
    // file is shown by the list's click instead.
    LaunchedEffect(remote.filePath) {
        if (remote.filePath.isNotEmpty()) {
            viewing = true
            editing = false
            editText = remote.previewText.orEmpty()
        }
    }

    // Enabled only while viewing. Back leaves edit mode without sending fileSave, and editText is
    // kept.
    BackHandler(viewing) {
        viewing = false
        editing = false
    }

    // The saved file gets a generic MIME type, and the suggested name comes from the host path. A
    // null uri means the picker was cancelled.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) scope.launch { saveRemoteFile(context, uri, remote) { error = it } }
    }
    // Any document type may be picked, and a null uri means the picker was cancelled. Failures are
    // shown through error.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { uploadRemoteFile(model, context, uri) { error = it } }
    }

    Column(modifier.fillMaxWidth()) {
        // Busy is shown as a bar while most controls below are disabled.
        if (remote.workspaceBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        if (viewing) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = {
                    viewing = false
                    editing = false
                }) {
                    Text("Back")
                }
                Spacer(Modifier.weight(1f))
                // Edit and Save appear only when the host allows writes and the file has a text
                // preview. Files without a preview can only be saved or shared.
                if (remote.writeEnabled && remote.previewText != null) {
                    TextButton(
                        enabled = !remote.workspaceBusy,
                        onClick = {
                            if (editing) {
                                // The text is sent and edit mode ends at once, without waiting for
                                // a result. The read view then shows remote.previewText, which
                                // reflects the edit only once the model replaces it.
                                model.command("fileSave", "text" to editText)
                                editing = false
                            } else {
                                editing = true
                            }
                        }
                    ) {
                        Text(if (editing) "Save" else "Edit")
                    }
                }
                // File.name keeps the part after the last '/', so "/home/a/notes.txt" suggests
                // "notes.txt".
                IconButton({ save.launch(File(remote.previewPath).name) }) {
                    Icon(Lucide.Download, "Save file")
                }
                IconButton({ scope.launch { shareRemoteFile(context, remote) { error = it } } }) {
                    Icon(Lucide.Share2, "Share file")
                }
            }
            Text(
                remote.previewPath,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.labelSmall
            )
            if (editing) {
                OutlinedTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
                )
            } else if (remote.previewText != null) {
                // weight(1f) comes before verticalScroll so the scroll area has a bounded height.
                // Without it the text would not scroll.
                SelectionContainer(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Text(remote.previewText, fontFamily = FontFamily.Monospace)
                }
            } else {
                Text("Preview unavailable for this file. Save it or share it to open in another app.", modifier = Modifier.padding(16.dp))
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Up is disabled while busy, before the root is known, and at the root itself, so
                // the user cannot climb above browserRoot from here.
                IconButton(
                    enabled = !remote.workspaceBusy && remote.browserRoot.isNotEmpty() && remote.browserPath != remote.browserRoot,
                    onClick = { model.command("filesUp") }
                ) {
                    Icon(Lucide.CornerUpLeft, "Parent folder")
                }
                OutlinedTextField(
                    value = pathInput,
                    onValueChange = { pathInput = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Path") },
                    singleLine = true,
                )
                // The typed path is sent as is. This screen does no checks on it.
                IconButton(
                    enabled = !remote.workspaceBusy,
                    onClick = { model.command("browse", "path" to pathInput) }
                ) {
                    Icon(Lucide.FolderOpen, "Open path")
                }
            }
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The new value is sent as "true" or "false", the opposite of the current one. The
                // chip only changes once the model updates showHidden.
                FilterChip(
                    selected = remote.showHidden,
                    onClick = { model.command("filesHidden", "enabled" to (!remote.showHidden).toString()) },
                    label = { Text("Hidden") },
                    enabled = !remote.workspaceBusy
                )
                Spacer(Modifier.weight(1f))
                if (remote.writeEnabled) {
                    IconButton(
                        enabled = !remote.workspaceBusy,
                        onClick = { newFolderName = "" }
                    ) { Icon(Lucide.FolderPlus, "New folder") }
                    IconButton(
                        enabled = !remote.workspaceBusy,
                        onClick = { upload.launch(arrayOf("*/*")) }
                    ) { Icon(Lucide.ArrowUp, "Upload file") }
                } else {
                    Text("Read only", style = MaterialTheme.typography.labelSmall)
                }
            }
            LazyColumn(Modifier.weight(1f)) {
                // In archive mode only folders and .xdc files are listed
                val visibleFiles = remote.files.filter { !archivesOnly || it.directory || it.name.endsWith(".xdc", true) }
                // Items are keyed by path, and LazyColumn requires these keys to be unique within
                // the list.
                items(visibleFiles, key = { it.path }) { file ->
                    ListItem(
                        modifier = Modifier.clickable {
                            // The file already open keeps its filePath, so the effect above
                            // does not fire again and it is shown from here.
                            if (file.path == remote.previewPath) {
                                // The filePath effect does not fire for a file that is already
                                // open, so the view is shown and seeded here. The open command is
                                // still sent afterward.
                                viewing = true
                                editText = remote.previewText.orEmpty()
                            }
                            model.command(
                                if (file.directory) "filesOpen" else "fileOpen",
                                "path" to file.path,
                                "preview" to archivesOnly.toString()
                            )
                        },
                        headlineContent = { Text(file.name) },
                        supportingContent = {
                            Text(
                                if (file.directory) "Folder" else "${formatBytes(file.size)}${if (file.name.endsWith(".xdc", true) && archivesOnly) " · Run as app" else ""}"
                            )
                        },
                        leadingContent = { FileThumbnail(file, model) },
                        trailingContent = {
                            if (remote.writeEnabled) {
                                // Both flags are remembered inside this item, so each entry has
                                // its own menu and confirmation state.
                                var menu by remember { mutableStateOf(false) }
                                var confirm by remember { mutableStateOf(false) }
                                Box {
                                    IconButton(onClick = { menu = true }) {
                                        Icon(Lucide.EllipsisVertical, "Actions")
                                    }
                                    DropdownMenu(menu, { menu = false }) {
                                        // Rename reuses the folder-name dialog. Setting renamePath
                                        // switches its labels and command, and the field starts
                                        // with the current name.
                                        DropdownMenuItem(
                                            text = { Text("Rename") },
                                            onClick = {
                                                menu = false
                                                renamePath = file.path
                                                newFolderName = file.name
                                            }
                                        )
                                        DropdownMenuItem(
                                            text = { Text("Delete") },
                                            onClick = {
                                                menu = false
                                                confirm = true
                                            }
                                        )
                                    }
                                }
                                // fileDelete is sent only from the confirm button. Dismissing or
                                // cancelling just hides the dialog.
                                if (confirm) {
                                    AlertDialog(
                                        onDismissRequest = { confirm = false },
                                        confirmButton = {
                                            TextButton({
                                                confirm = false
                                                model.command("fileDelete", "path" to file.path)
                                            }) { Text("Delete") }
                                        },
                                        dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
                                        title = { Text("Delete ${file.name}?") },
                                        text = {
                                            Text(
                                                if (file.directory) "This will remove the folder and everything inside it."
                                                else "This cannot be undone."
                                            )
                                        }
                                    )
                                }
                            }
                        }
                    )
                    HorizontalDivider()
                }
                // This asks the model for the next page, which it appends to remote.files. It is
                // disabled while a load is running.
                if (remote.hasMoreFiles) item {
                    TextButton(
                        onClick = { model.command("filesMore") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !remote.workspaceBusy
                    ) { Text("Load more") }
                }
                // The message is hidden while busy so it does not flash during a load. It checks
                // visibleFiles, so an archive-mode folder with no .xdc files also shows as empty.
                if (visibleFiles.isEmpty() && !remote.workspaceBusy) item {
                    Text(
                        "This folder is empty.",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }

    // The confirm button needs a name that is not blank and has no '/' or '\\'; "a/b" keeps it
    // disabled. renamePath picks fileRename over fileMkdir. Both fields are reset after confirm or
    // cancel.
    newFolderName?.let { name ->
        AlertDialog(
            onDismissRequest = { newFolderName = null; renamePath = null },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank() && '/' !in name && '\\' !in name,
                    onClick = {
                        renamePath?.let { model.command("fileRename", "path" to it, "name" to name) } ?: model.command("fileMkdir", "name" to name)
                        newFolderName = null
                        renamePath = null
                    }
                ) { Text(if (renamePath != null) "Rename" else "Create") }
            },
            dismissButton = { TextButton({ newFolderName = null; renamePath = null }) { Text("Cancel") } },
            title = { Text(if (renamePath != null) "Rename" else "New folder") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { newFolderName = it },
                    label = { Text(if (renamePath != null) "Name" else "Folder name") },
                    singleLine = true
                )
            }
        )
    }
}

/**
 * Copies a content URI into a uniquely named cache file and returns it as an Attachment with a
 * generic MIME type. The display name is cut to its last path segment, and becomes "file" when the
 * query returns no cursor, no row or a null name. Errors are thrown to the caller.
 */
internal fun stageAttachment(context: Context, uri: Uri): Attachment {
    val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }?.substringAfterLast('/')?.substringAfterLast('\\') ?: "file"
    val target = File(context.cacheDir, "upload-${UUID.randomUUID()}")
    return try {
        requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
            FileOutputStream(target).use { output ->
                var total = 0
                // The stream is copied in 16 KB chunks.
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // The limit is checked before each chunk is written. A chunk that brings the
                    // total to 32,000,001 throws IllegalArgumentException before it is written, so
                    // at most 32,000,000 bytes reach the file.
                    require(total <= 32_000_000) { "Files are limited to 32 MB." }
                    output.write(buffer, 0, count)
                }
            }
        }
        Attachment(target.path, displayName, "application/octet-stream")
    } catch (error: Exception) {
        // Don't leave a partial copy in the cache
        target.delete()
        // The original exception is rethrown, so the caller sees why staging failed.
        throw error
    }
}

// The open file's local copy (filePath) is what gets saved or shared; previewPath names it on the host.
internal suspend fun saveRemoteFile(context: Context, uri: Uri, remote: RemoteState, onError: (String) -> Unit) {
    // Copies the local file at filePath into the picked URI on the IO dispatcher. A null stream
    // from the resolver fails requireNotNull and is reported through onError like any other error.
    try {
        withContext(Dispatchers.IO) {
            requireNotNull(context.contentResolver.openOutputStream(uri)).use { output ->
                File(remote.filePath).inputStream().use { it.copyTo(output) }
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine is not shown as a save failure.
        if (e is CancellationException) throw e
        onError(e.localizedMessage ?: "Could not save the file.")
    }
}

/**
 * Copies the open file into a fresh cache folder and offers it to other apps through a
 * FileProvider URI and a share chooser. Errors are passed to onError, and cancellation is
 * rethrown.
 */
internal suspend fun shareRemoteFile(context: Context, remote: RemoteState, onError: (String) -> Unit) {
    try {
        // FileProvider serves only the cache dir, so the file is shared from a copy there.
        val name = File(remote.previewPath).name
        val copy = withContext(Dispatchers.IO) {
            // The random folder lets the copy keep the host's file name, and with it the extension
            // and chooser title, without name clashes. File.copyTo creates the missing parent
            // folder.
            File(context.cacheDir, "share-${UUID.randomUUID()}/$name").also {
                File(remote.filePath).copyTo(it)
            }
        }
        // getUriForFile throws when the file is outside the paths configured for that authority.
        // The catch below reports this.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", copy)
        // The extension is lowercased before lookup, so "PHOTO.JPG" gives image/jpeg. An unknown
        // or missing extension falls back to application/octet-stream.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(copy.extension.lowercase()) ?: "application/octet-stream"
        // The read grant lets the receiving app open the URI.
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, name))
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        onError(e.localizedMessage ?: "Could not share the file.")
    }
}

/**
 * Uses 1024-based units with one decimal place, so 1023 gives "1023 B" and 1536 gives "1.5 KB".
 * The format uses the default locale, so the decimal separator can vary. Negative sizes fall into
 * the bytes case.
 */
internal fun formatBytes(size: Long): String = when {
    size < 1024 -> "$size B"
    size < 1024 * 1024 -> "%.1f KB".format(size / 1024.0)
    size < 1024L * 1024 * 1024 -> "%.1f MB".format(size / (1024.0 * 1024))
    else -> "%.1f GB".format(size / (1024.0 * 1024 * 1024))
}

@Composable
internal fun FileThumbnail(file: RemoteFile, model: MaiViewModel) {
    // Takes the text after the last dot, lowercased, so "shot.PNG" counts as an image. A name
    // without a dot yields "" and gets the document icon.
    val image = file.name.substringAfterLast('.', "").lowercase() in listOf("png", "jpg", "jpeg", "gif", "webp")
    // A folder icon wins over the extension check. The icon is decorative, so it has no content
    // description.
    Icon(if (file.directory) Icons.Outlined.Folder else if (image) Icons.Outlined.Image else Icons.Outlined.Description, null)
}
