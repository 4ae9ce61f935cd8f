/*
 * Composables for the app shell and a few shared layout helpers. PocketMaiApp holds the selected
 * bottom-bar destination and a flag for the remote files view, and passes the state, the draft and
 * the view model down to whichever destination is selected. The terminal and the files view
 * replace the whole frame. The approval dialogs are layered over any tab. EmptyState, SectionLabel
 * and SettingsSectionTitle are small styled building blocks that other screens reuse.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The app's frame: a bottom bar over the destinations. The terminal and the remote files cover it
 * while open; an invitation link opens Hosts.
 */
@Composable
fun PocketMaiApp(
    state: AppState,
    draft: String,
    attachments: List<Attachment>,
    model: MaiViewModel,
    themeMode: String,
    onThemeMode: (String) -> Unit,
    invitation: String,
    onInvitationHandled: () -> Unit,
) {
    // rememberSaveable keeps the selected tab across rotation and process recreation. It starts on
    // Chats.
    var destination by rememberSaveable { mutableStateOf(Destination.Chats) }
    // When this is true, the remote files view replaces the whole frame. Its close callback clears
    // the flag.
    var files by rememberSaveable { mutableStateOf(false) }
    // The effect is keyed on the link string, so it runs again whenever a new one arrives. An
    // empty string leaves the current tab alone.
    LaunchedEffect(invitation) { if (invitation.isNotEmpty()) destination = Destination.Hosts }
    // Both early returns skip everything below, including the bottom bar and the approval dialogs.
    // The terminal takes precedence over the files view.
    if (model.terminals.shown) return TerminalScreen(model)
    if (files) return RemoteWorkspaceScreen(state.remote, model, false) { files = false }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bar lists the enum entries in declaration order. Tapping an item only
                // changes the remembered destination.
                Destination.entries.forEach {
                    NavigationBarItem(
                        selected = destination == it,
                        onClick = { destination = it },
                        icon = { Icon(it.icon, null) },
                        label = { Text(it.label) },
                    )
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The error appears here only until the state is ready. After that, a non-empty error
            // is not drawn by this frame.
            if (state.error.isNotEmpty() && !state.ready) Text(state.error, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            // The when covers every Destination, so adding an entry needs a new branch here.
            when (destination) {
                Destination.Chats -> ChatsDestination(
                    state, draft, attachments, model,
                    onSettings = { destination = Destination.Settings },
                    onHosts = { destination = Destination.Hosts },
                    onFiles = { files = true },
                )
                // Hosts receives the pending invitation and its handled callback. The trailing
                // lambda switches back to Chats.
                Destination.Hosts -> HostsDestination(state, model, invitation, onInvitationHandled) { destination = Destination.Chats }
                Destination.Apps -> AppsDestination(state, model)
                Destination.Settings -> SettingsDestination(state, model, themeMode, onThemeMode)
            }
        }
    }
    // These dialogs are composed after the Scaffold, so they draw above whichever tab is showing.
    // Each one decides for itself whether to appear.
    LocalApprovalDialog(state, model)
    RemotePermissionDialog(state, model)
}

/**
 * Fills the available space and centres an icon, a title and a body. The noHostsEmptyState label
 * uses it.
 */
@Composable
fun EmptyState(icon: ImageVector, title: String, body: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null description makes the icon decorative. The title text carries the meaning.
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/**
 * The extra top padding separates the label from the section above it, and the 4dp bottom padding
 * keeps it close to its own items.
 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
fun SettingsSectionTitle(icon: ImageVector, title: String) {
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        // Inside a Row, the 12dp size acts as a horizontal gap. Its height is smaller than the
        // icon, so it does not affect the row height.
        Spacer(Modifier.size(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}
