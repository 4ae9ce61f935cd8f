/*
 * Draws the full-screen terminal UI for the sessions held in model.terminals, in a fixed dark
 * colour scheme. TerminalScreen reads the selected tab and builds the header menu, the tab row,
 * any error and retry controls, the viewport, the key bar and the optional history sheet. The
 * swipe mode and font size are kept in the "appearance" shared preferences, so they persist across
 * screens. TerminalKeyBar sends fixed keys through the session's emulator using the session's
 * modifier state. TerminalHistorySheet lets the user filter past commands and resend one.
 */
package org.garlanix.kotlin

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TerminalScreen(model: MaiViewModel) {
    val sessions = model.terminals
    // The selected id may match no tab, for example after every tab is closed; session is then
    // null and the screen shows only the header, the tabs and the create button.
    val session = sessions.tabs.firstOrNull { it.id == sessions.selected }
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    val keyboard = LocalSoftwareKeyboardController.current
    // Saveable state survives a configuration change such as a rotation, so an open history sheet
    // stays open; the overflow menu's state below uses plain remember and resets instead.
    var showHistory by rememberSaveable { mutableStateOf(false) }
    var showOverflow by remember { mutableStateOf(false) }
    // The stored swipe mode is read once, when this state is first remembered, and falls back to
    // "auto" when the key is missing. Later changes come only from the overflow menu, which writes
    // the state and the preference together.
    var swipeMode by remember { mutableStateOf(preferences.getString("terminalSwipes", "auto") ?: "auto") }
    // A granted permission reconnects the selected session so the connection is retried with the
    // new permission; a denial does nothing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) session?.reconnect() }
    // The system back gesture goes to the same sessions.dismiss() call as the close button in the
    // header.
    BackHandler { sessions.dismiss() }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF81C784), background = Color.Black,
            onBackground = Color.White, surface = Color.Black, onSurface = Color.White,
        )
    ) {
        Surface(color = Color.Black, contentColor = Color.White) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .safeDrawingPadding()
                    .imePadding()
            ) {
                // Header.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { sessions.dismiss() }) { Icon(Icons.Outlined.Close, "Dismiss") }
                    Column(Modifier.weight(1f)) {
                        // Falls back to the generic title when no session is selected.
                        Text(session?.location?.name ?: "Terminal", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        session?.let {
                            // Show the working directory, or the status while it is unknown.
                            Text(
                                it.location.cwd.ifEmpty { it.status }, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    IconButton(onClick = { sessions.dismissMenu() }, enabled = session != null) { Icon(Icons.Outlined.MoreVert, "Terminals") }
                    Box {
                        IconButton(onClick = { showOverflow = true }) { Icon(Icons.Outlined.Keyboard, "More") }
                        DropdownMenu(expanded = showOverflow, onDismissRequest = { showOverflow = false }) {
                            DropdownMenuItem(text = { Text("Reconnect") }, onClick = { showOverflow = false; session?.reconnect() })
                            DropdownMenuItem(text = { Text("Clear") }, onClick = { showOverflow = false; session?.clear() })
                            DropdownMenuItem(text = { Text("Hide keyboard") }, onClick = { showOverflow = false; keyboard?.hide() })
                            // Each pair is a stored value and its menu label; the item whose value
                            // equals swipeMode shows the checked radio icon.
                            listOf("auto" to "Swipes: automatic", "keys" to "Swipes: arrow keys", "history" to "Swipes: scrollback").forEach { (value, label) ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    leadingIcon = { Icon(if (swipeMode == value) Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked, null) },
                                    onClick = { swipeMode = value; preferences.edit().putString("terminalSwipes", value).apply(); showOverflow = false },
                                )
                            }
                            DropdownMenuItem(text = { Text("End") }, onClick = { showOverflow = false; session?.end() })
                        }
                    }
                }
                // Session tabs.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(sessions.tabs, key = { it.id }) { tab ->
                        // Named after the tab's place and location, as TerminalTabLabel reads.
                        val label = remember(sessions, tab) { TerminalTabLabel(sessions, tab) }
                        FilterChip(
                            selected = tab.id == sessions.selected,
                            onClick = { sessions.select(tab.id) },
                            label = { label() },
                            trailingIcon = {
                                IconButton(onClick = { sessions.end(tab.id) }, modifier = Modifier.size(18.dp)) {
                                    Icon(Icons.Outlined.Close, "Close terminal tab", modifier = Modifier.size(14.dp))
                                }
                            },
                        )
                    }
                }
                // The storage error is shown whenever it is non-empty, whether or not a session is
                // selected.
                if (sessions.storageError.isNotEmpty()) {
                    Text(sessions.storageError, color = MaterialTheme.colorScheme.error)
                }
                // With no session selected, return@Column leaves the Column's content early, so
                // nothing below this block is drawn; the weighted Spacer fills the remaining
                // height instead.
                if (session == null) {
                    Text("All terminal sessions are closed.", Modifier.padding(24.dp))
                    TextButton(onClick = { sessions.create() }) {
                        Icon(Icons.Outlined.Add, "Create terminal session")
                    }
                    Spacer(Modifier.weight(1f))
                    return@Column
                }

                // Keying on the session id throws away the state remembered inside this block when
                // the selected tab changes, so the font size is read again from preferences for
                // the new session.
                key(session.id) {
                    if (session.error.isNotEmpty()) {
                        Text(
                            session.error, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error
                        )
                        Row(verticalAlignment = Alignment.Top) {
                            // The Termux check runs only for a session whose hostID is empty; the
                            // grant button appears only when Termux is installed and its
                            // RUN_COMMAND permission is not yet held.
                            val termuxInstalled = session.location.hostID.isEmpty() &&
                                TermuxShell.installed(context)
                            if (termuxInstalled && !TermuxShell.permitted(context)) {
                                TextButton(onClick = { permissionLauncher.launch("com.termux.permission.RUN_COMMAND") }) {
                                    Icon(Icons.Outlined.Key, "Grant Termux permission")
                                }
                            }
                            // Retry is offered whenever the session reports an error, whether or
                            // not the permission button is shown.
                            TextButton(onClick = { session.reconnect() }) { Icon(Icons.Outlined.Refresh, "Retry connection") }
                        }
                    }

                    var fontSize by remember {
                        // The stored size, 14 by default, is clamped to 4 through 32, so an
                        // out-of-range saved value cannot reach the viewport.
                        mutableFloatStateOf(preferences.getFloat("terminalFontSize", 14f).coerceIn(4f, 32f))
                    }
                    val fontSizeSp = fontSize.sp
                    // Swipes send arrow keys ("keys"), scroll the scrollback ("history"),
                    // or follow the session's own preference ("auto").
                    val interactiveSwipes = session.canInput && session.interactive && when (swipeMode) {
                        "keys" -> true
                        "history" -> false
                        else -> session.applicationGestures
                    }
                    TerminalViewport(
                        session, fontSizeSp, Modifier.weight(1f).fillMaxWidth(), interactiveSwipes,
                        { fontSize = (fontSize * it).coerceIn(4f, 32f) },
                        { preferences.edit().putFloat("terminalFontSize", fontSize).apply() },
                    )
                    // Outside interactive mode the status line sits under the viewport; in the
                    // header, the working directory takes the status's place once it is known.
                    if (!session.interactive) {
                        Text(
                            session.status, Modifier.padding(horizontal = 12.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }

                    // The history sheet is opened through the key bar's callback and closed by its
                    // own dismiss callback; both only flip showHistory.
                    TerminalKeyBar(session, onHistory = { showHistory = true })
                    if (showHistory) {
                        TerminalHistorySheet(session = session, onDismiss = { showHistory = false })
                    }
                }
            }
        }
    }
}

/**
 * Builds a horizontally scrolling strip with Ctrl and Alt toggles and fixed key buttons. Each key
 * is sent through the session's emulator using the current modifier mask.
 */
@Composable
private fun TerminalKeyBar(session: TerminalSessions.ShellSession, onHistory: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The chip reads and flips session.modifiers.control directly, so its selected state
        // follows that object rather than local UI state.
        FilterChip(
            selected = session.modifiers.control, onClick = { session.modifiers.control = !session.modifiers.control },
            label = { Text("Ctrl") },
        )
        FilterChip(
            selected = session.modifiers.alt, onClick = { session.modifiers.alt = !session.modifiers.alt },
            label = { Text("Alt") },
        )
        // Each pair is a button label and the integer code passed unchanged to dispatchKey.
        listOf("Enter" to 1, "Esc" to 4, "Tab" to 2,
                "←" to 7, "↓" to 6,
                "↑" to 5, "→" to 8,
                "PgUp" to 13, "PgDn" to 14)
            .forEach { (label, key) ->
                TextButton(
                    onClick = {
                        session.emulator.dispatchKey(session.modifiers.mask(), key)
                        session.modifiers.clearTransients()
                    },
                    modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp),
                    contentPadding = PaddingValues(6.dp),
                ) { Text(label) }
            }
        // The history button exists only for sessions that are not interactive.
        if (!session.interactive) IconButton(onClick = onHistory) { Icon(Icons.Outlined.History, "Command history") }
    }
}

/**
 * Shows past commands in a modal bottom sheet, with the newest first and filtered by a search
 * query. Tapping an entry sends it to the session and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TerminalHistorySheet(session: TerminalSessions.ShellSession, onDismiss: () -> Unit) {
    // The query is saveable, so the typed search survives a configuration change while the sheet
    // is open.
    var query by rememberSaveable { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text("Command history", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth().padding(vertical = 12.dp),
                placeholder = { Text("Search") },
                singleLine = true,
            )
            // weight(1f, fill = false) lets the list shrink to a short history but stop at the
            // space left in the sheet when the history is long.
            LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false), contentPadding = PaddingValues(bottom = 24.dp)) {
                // asReversed() puts the last stored command first. An empty query matches every
                // entry, because every string contains the empty string, so the full history shows
                // until the user types.
                items(session.buffer.history.asReversed().filter { it.contains(query, ignoreCase = true) }, key = { it }) { command ->
                    Text(command, Modifier.fillMaxWidth().clickable { session.send(command); onDismiss() })
                }
            }
        }
    }
}
