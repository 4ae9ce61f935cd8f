package org.garlanix.kotlin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AttachmentButton(state: AppState, model: MaiViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // The state object is kept, not just its value, so that importAttachments can switch the
    // spinner on and off.
    val preparingState = remember { mutableStateOf(false) }
    val preparing by preparingState
    // An empty string means no error. The dialog below shows whenever this is non-empty, and
    // closing it resets the string to empty.
    val importErrorState = remember { mutableStateOf("") }
    var importError by importErrorState
    // Picked items are handed to importAttachments, which reports progress and failures through these states.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(8)) {
        importAttachments(scope, model, preparingState, context, state, importErrorState, it)
    }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        importAttachments(scope, model, preparingState, context, state, importErrorState, it)
    }
    Box {
        // While an import is preparing or the app is busy, the button is disabled, so a second
        // import cannot start on top of the first.
        IconButton(
            onClick = { expanded = true },
            enabled = !preparing && !state.busy,
            modifier = Modifier.size(48.dp)
        ) {
            if (preparing) CircularProgressIndicator(Modifier.size(20.dp)) else Icon(Icons.Outlined.Add, "Add photo or document")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The picker was created with a limit of 8, so one launch returns at most 8 items.
            DropdownMenuItem(text = { Text("Photo or video") }, leadingIcon = { Icon(Icons.Outlined.Image, null) }, onClick = { expanded = false; imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) })
            // When attachment scanning is off, this item is disabled. Otherwise it accepts any
            // MIME type.
            DropdownMenuItem(text = { Text(if (state.settings.scanAttachments) "Document" else "Document (scanning off)") }, leadingIcon = { Icon(Icons.Outlined.AttachFile, null) }, enabled = state.settings.scanAttachments, onClick = { expanded = false; documentPicker.launch(arrayOf("*/*")) })
        }
    }
    if (importError.isNotEmpty()) AlertDialog(onDismissRequest = { importError = "" }, confirmButton = { TextButton(onClick = { importError = "" }) { Text("OK") } }, title = { Text("Attachment error") }, text = { Text(importError) })
}
