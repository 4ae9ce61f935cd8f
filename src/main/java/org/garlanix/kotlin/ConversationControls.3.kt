package org.garlanix.kotlin

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    scope.launch {
        importing.value = true
        val copied = mutableListOf<Attachment>()
        try {
            withContext(Dispatchers.IO) { copyAttachments(uris, copied, context, appState) }
            // This runs back on the scope's dispatcher after the IO copy returns, and only if
            // every copy succeeded.
            model.addAttachments(copied)
        } catch (e: Exception) {
            // copyAttachments fills this shared list as it goes, so any files copied before the
            // failure are deleted here too.
            copied.forEach { File(it.path).delete() }
            // A null message becomes an empty string.
            error.value = e.localizedMessage.orEmpty()
        } finally {
            // Cleared on success and on failure alike.
            importing.value = false
        }
    }
}

@Composable
private fun ColumnScope.attachmentMenuItems(
    state: AppState,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    expanded: MutableState<Boolean>
) {
    // Photos are disabled for a remote host, but Files stays enabled.
    DropdownMenuItem(text = { Text("Photos") }, leadingIcon = { Icon(Icons.Default.PhotoLibrary, null) }, enabled = !state.isRemote, onClick = {
        expanded.value = false
        photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    })
    DropdownMenuItem(text = { Text("Files") }, leadingIcon = { Icon(Icons.Default.AttachFile, null) }, onClick = {
        expanded.value = false
        fileLauncher.launch(arrayOf("*/*"))
    })
    if (state.isRemote) {
        Text(
            "Photos need a local vision model. This host accepts text documents.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun ComposerAttachments(items: List<Attachment>, model: MaiViewModel) {
    // An empty list renders nothing, including no bottom padding.
    if (items.isEmpty()) return
    LazyRow(
        contentPadding = PaddingValues(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys are file paths, so two attachments with the same path would be a duplicate key,
        // which a LazyRow rejects.
        items(items.size, key = { items[it].path }) { index ->
            ComposerAttachmentItem(items, model, index)
        }
    }
}

@Composable
fun MessageAttachments(items: List<Attachment>) {
    items.forEach { attachment ->
        if (attachment.mime.startsWith("image/") && attachment.path.isNotEmpty()) {
            // Decoding is cached per path and runs again only when the path changes; a file that
            // fails to decode gives null and is not shown.
            val bitmap = remember(attachment.path) {
                BitmapFactory.decodeFile(attachment.path)?.asImageBitmap()
            }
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
            SuggestionChip(
                onClick = {},
                label = { Text(attachment.name) },
                icon = { Icon(Icons.Default.Description, contentDescription = null) }
            )
        }
    }
}
