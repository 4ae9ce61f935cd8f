/*
 * Renders the host-related screens: the list of paired hosts with pairing, rename and remove
 * dialogs, the blocking permission prompt from a host's agent, and the connected host's folder and
 * session list. Every screen reads only from AppState and never changes it directly. Each user
 * action goes out as a named command with string pairs through MaiViewModel.command, and the
 * result comes back as a new AppState. Navigation callbacks such as onChats and onOpen run right
 * after the command is sent, without waiting for the state to change.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Pairing accepts a link only when its trimmed text starts with this prefix; the same test drives
 * both the error line and whether the Pair button is enabled.
 */
private const val CONNECT_PREFIX = "pmai-acp://connect/"

/** The paired hosts, the way back to local chats, pairing, and the rename and remove dialogs. */
@Composable
fun HostsDestination(state: AppState, model: MaiViewModel, invitation: String, onInvitationHandled: () -> Unit, onChats: () -> Unit) {
    // Read only when Paste is pressed, so the clipboard is never touched just by opening the
    // dialog.
    val clipboard = LocalClipboardManager.current
    // These three survive recreation through rememberSaveable, so a half-filled pairing dialog
    // comes back; scanning uses plain remember, so the scanner is closed after recreation.
    var pairing by rememberSaveable { mutableStateOf(false) }
    var link by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    // Non-null opens the matching dialog below; HostMenuBox sets these, and plain remember means
    // an open rename or remove dialog is dropped on recreation.
    val renaming = remember { mutableStateOf<Host?>(null) }
    val removing = remember { mutableStateOf<Host?>(null) }
    // A deep link opens pairing already filled in; it is handled once, then cleared.
    LaunchedEffect(invitation) {
        // An empty string means there is no invitation; if the caller clears the value to empty
        // after onInvitationHandled, the relaunched effect does nothing.
        if (invitation.isNotEmpty()) {
            link = invitation
            pairing = true
            onInvitationHandled()
        }
    }
    Scaffold(
        topBar = AppLabels.hostsTopBar,
        floatingActionButton = {
            ExtendedFloatingActionButton(text = AppLabels.addHostLabel, icon = AppLabels.addHostIcon, onClick = { pairing = true })
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The engine's error is shown above the list only when it is non-empty.
            if (state.remote.error.isNotEmpty()) item {
                Text(state.remote.error, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            }
            item(content = AppLabels.onThisDeviceSectionLabel)
            // The local entry is always present, even with no hosts, so there is always a way back
            // to local chats.
            item {
                ListItem(
                    headlineContent = AppLabels.localHostLabel,
                    supportingContent = AppLabels.localHostDescription,
                    leadingContent = AppLabels.localDeviceIcon,
                    modifier = Modifier.clickable {
                        // An empty id selects this device; the command goes out before the
                        // navigation callback.
                        model.command("host", "id" to "")
                        onChats()
                    }
                )
            }
            // The empty-state text is shown in addition to the local entry, not in place of it.
            if (state.remote.hosts.isEmpty()) item(content = AppLabels.noHostsEmptyState)
            // Keying by host id keeps each row's remembered menu state attached to its host when
            // the list reorders.
            items(state.remote.hosts, key = { it.id }) { host ->
                val menu = remember { mutableStateOf(false) }
                // HostMenuBox returns a composable that is invoked at once; it receives renaming
                // and removing, so its menu choices open the dialogs at the end of this function.
                ListItem(
                    headlineContent = { Text(host.name) },
                    supportingContent = { Text(if (host.connected) "${host.address} · Connected" else host.address) },
                    leadingContent = { Icon(Icons.Outlined.Dns, null) },
                    trailingContent = { HostMenuBox(menu, model, host, renaming, removing)() },
                    modifier = Modifier.clickable {
                        // Same command as the local entry but with the host's id, followed by the
                        // same move to chats.
                        model.command("host", "id" to host.id)
                        onChats()
                    }
                )
            }
        }
    }
    if (pairing) {
        // On confirm, the trimmed link and name are sent, then both fields are reset so the next
        // pairing starts empty.
        AlertDialog(
            onDismissRequest = { pairing = false },
            title = AppLabels.addHostLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = AppLabels.connectionLinkLabel, singleLine = true)
                    Row {
                        // A missing clipboard text becomes an empty link; pasted text is trimmed
                        // and replaces the current link.
                        TextButton(onClick = { link = clipboard.getText()?.text?.trim().orEmpty() }, content = AppLabels.pasteLinkButton)
                    }
                    Row {
                        // The scanner is drawn after this dialog, and its result overwrites link
                        // while pairing stays open.
                        TextButton(onClick = { scanning = true }, content = AppLabels.scanQrButton)
                    }
                    // The name is optional: a blank name is sent as an empty string after
                    // trimming.
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = AppLabels.optionalHostNameLabel, singleLine = true)
                    // Only connect links can be paired; anything else keeps the button off.
                    if (link.isNotBlank() && !link.trim().startsWith(CONNECT_PREFIX)) {
                        // A blank field shows no error; a link with leading or trailing spaces
                        // still passes because it is trimmed before the check.
                        Text("This is not a pmai connection link.", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = link.trim().startsWith(CONNECT_PREFIX),
                    onClick = {
                        model.command("pair", "link" to link.trim(), "name" to name.trim())
                        pairing = false
                        link = ""
                        name = ""
                    },
                    content = AppLabels.pairHostLabel
                )
            },
            dismissButton = { TextButton(onClick = { pairing = false }, content = AppLabels.cancelPairingLabel) }
        )
    }
    // A scanned code takes the same path as a pasted link.
    if (scanning) ScanHostQr(onClose = { scanning = false }, onResult = { link = it; scanning = false })
    // newName is reseeded from host.name whenever a different host is chosen; Save stays disabled
    // while it is blank, and the name is sent trimmed.
    renaming.value?.let { host ->
        var newName by remember(host.id) { mutableStateOf(host.name) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = AppLabels.renameHostTitle,
            text = { OutlinedTextField(newName, { newName = it }, label = AppLabels.hostNameLabel, singleLine = true) },
            confirmButton = {
                TextButton(
                    enabled = newName.isNotBlank(),
                    onClick = {
                        model.command("renameHost", "id" to host.id, "name" to newName.trim())
                        renaming.value = null
                    },
                    content = AppLabels.saveRenameLabel
                )
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }, content = AppLabels.cancelRenameLabel) }
        )
    }
    // The title is the host's name; Cancel or dismissing clears removing without sending anything.
    removing.value?.let { host ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text(host.name) },
            text = AppLabels.removeHostText,
            confirmButton = {
                TextButton(onClick = {
                    model.command("removeHost", "id" to host.id)
                    removing.value = null
                }, content = AppLabels.confirmRemoveLabel)
            },
            dismissButton = { TextButton(onClick = { removing.value = null }, content = AppLabels.cancelRemoveLabel) }
        )
    }
}

/** The host's question before its agent acts; each option the host offers answers it. */
@Composable
fun RemotePermissionDialog(state: AppState, model: MaiViewModel) {
    // With no pending permission the composable returns without drawing, so the dialog closes once
    // the state clears it.
    val permission = state.remote.permission ?: return
    val options = permission.optJSONArray("options").objects()
    // Sends the permission's id with the chosen option's id; a null option, such as Deny with no
    // reject option, sends an empty option id.
    fun answer(option: JSONObject?) = model.command("remotePermission", "id" to permission.optString("id"), "option" to (option?.optString("id") ?: ""))
    // One confirm button is drawn per option whose kind starts with "allow", so a host offering
    // several allow options shows several buttons.
    AlertDialog(
        // It must be answered: the agent waits for it.
        onDismissRequest = {},
        title = { Text(permission.optString("title", "Permission")) },
        text = { Text(permission.optString("command")) },
        confirmButton = {
            options.filter { it.optString("kind").startsWith("allow") }.forEach { option ->
                TextButton(onClick = { answer(option) }) { Text(option.optString("name")) }
            }
        },
        // Deny picks the host's own reject option.
        dismissButton = { TextButton(onClick = { answer(options.firstOrNull { it.optString("kind").startsWith("reject") }) }, content = AppLabels.denyRemoteLabel) }
    )
}

/** The connected host's folders and their sessions, shown in Chats instead of the local chat list. */
@Composable
fun RemoteChatList(state: AppState, model: MaiViewModel, onOpen: () -> Unit) {
    val remote = state.remote
    LazyColumn(Modifier.fillMaxSize()) {
        // The error, when present, replaces the status text and turns the line the error color.
        item {
            Text(
                remote.error.ifEmpty { remote.status },
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (remote.error.isNotEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        item {
            // Chips scroll sideways; a chip is selected when its cwd equals remote.folder, and all
            // chips are disabled while disconnected.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                remote.folders.forEach { folder ->
                    FilterChip(
                        selected = folder.cwd == remote.folder,
                        onClick = { model.command("remoteFolder", "cwd" to folder.cwd) },
                        label = { Text(folder.name) },
                        leadingIcon = AppLabels.folderChipIcon,
                        enabled = remote.connected
                    )
                }
            }
        }
        item {
            // Enabled only when connected, a folder is chosen and the remote is not busy; onOpen
            // runs without waiting for the session to exist.
            OutlinedButton(
                onClick = {
                    model.command("remoteNewSession")
                    onOpen()
                },
                modifier = Modifier.padding(horizontal = 16.dp),
                enabled = remote.connected && remote.folder.isNotEmpty() && !remote.busy
            ) { Text("New session") }
        }
        // Sessions are grouped by folder: their folder id is their working directory.
        items(remote.sessions.filter { remote.folder.isEmpty() || it.folderID == remote.folder }, key = { it.id }) { session ->
            ListItem(
                headlineContent = { Text(session.title) },
                supportingContent = { Text(session.folderID.substringAfterLast('/')) },
                leadingContent = AppLabels.chatIcon,
                modifier = Modifier.clickable(enabled = remote.connected) {
                    // Only sessions passing the filter above are listed: with no folder chosen,
                    // every session appears. The subtitle is the last path segment, so
                    // "/home/a/proj" shows "proj".
                    model.command("remoteSession", "id" to session.id)
                    onOpen()
                }
            )
        }
    }
}
