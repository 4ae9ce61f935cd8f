/*
 * Composables for the Chats tab. ChatsDestination switches between the chat list and the open
 * conversation. Every user action is sent to MaiViewModel, usually as a named command with id
 * pairs, and the screens redraw from the next AppState. The list filters local chats by folder and
 * search text, or shows the remote host's list with workspace buttons. The conversation merges
 * live agent activity into the messages, groups them into runs and renders each run as a tool card
 * or a bubble, with a composer below. Sheets and dialogs are tracked in local remembered state and
 * drawn after the main layout.
 */
package org.garlanix.kotlin

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The Chats tab: the chat list, or the open conversation.
@Composable
fun ChatsDestination(state: AppState, draft: String, attachments: List<Attachment>, model: MaiViewModel, onSettings: () -> Unit, onHosts: () -> Unit, onFiles: () -> Unit) {
    // Only the list-or-conversation choice is saved here. Which chat is open is set in the model
    // by the newChat or openChat command sent just before onOpen.
    var open by rememberSaveable { mutableStateOf(false) }
    // The conversation's back callback, used by both its arrow and the system back, resets this
    // flag and returns to the list.
    if (open) Conversation(state, draft, attachments, model, onSettings, onFiles) { open = false }
    else ChatList(state, model, onHosts, onFiles) { open = true }
}

// A tool call the local agent waits on; it stays until allowed or denied.
@Composable
fun LocalApprovalDialog(state: AppState, model: MaiViewModel) {
    // Only the first pending approval is shown. When the agent state stops listing it, the next
    // one appears. With none pending, nothing is drawn.
    val call = state.agent.approvals.firstOrNull() ?: return
    // The empty dismiss handler means tapping outside or pressing back leaves the dialog open.
    // Only Allow once or Deny, each sending the call's id, can answer it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(call.name) },
        text = { Text("${call.description}\n\n${call.arguments}") },
        confirmButton = { TextButton({ model.command("approveTool", "id" to call.id) }, content = AppLabels.allowOnceLabel) },
        dismissButton = { TextButton({ model.command("denyTool", "id" to call.id) }, content = AppLabels.denyLabel) }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatList(state: AppState, model: MaiViewModel, onHosts: () -> Unit, onFiles: () -> Unit, onOpen: () -> Unit) {
    // The search text survives rotation, but the chat being moved uses plain remember, so an open
    // move sheet closes on a configuration change.
    var query by rememberSaveable { mutableStateOf("") }
    var moving by remember { mutableStateOf<ChatSummary?>(null) }
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        topBar = {
            TopAppBar(title = { Text("Chats") }, windowInsets = WindowInsets(0), actions = {
                IconButton(onHosts, content = AppLabels.chooseHostIcon)
                IconButton({ model.openTerminal() }, content = AppLabels.chatListTerminalIcon)
            })
        },
        floatingActionButton = {
            if (!state.isRemote) ExtendedFloatingActionButton(text = AppLabels.newChatLabel, icon = AppLabels.newChatIcon, onClick = { model.command("newChat"); onOpen() })
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Remote hosts get Files and Console buttons, which stay disabled until connected. The
            // early return skips local search, folders and the local list.
            if (state.isRemote) {
                // The host's workspace and its console.
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onFiles, enabled = state.remote.connected, content = AppLabels.filesButton)
                    FilledTonalButton({ model.openTerminal() }, enabled = state.remote.connected, content = AppLabels.consoleButton)
                }
                RemoteChatList(state, model, onOpen)
                return@Column
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), label = AppLabels.searchChatsLabel, leadingIcon = AppLabels.searchChatsIcon, singleLine = true)
            FolderSelector(state, model)
            // "all" shows every chat; otherwise only the selected folder's ("unfiled" included).
            val chats = state.chats.filter { (state.folderID == "all" || it.folderID == state.folderID) && it.title.contains(query, ignoreCase = true) }
            // The filter above keeps a chat if the folder is all or matches exactly, and if its
            // title contains the query ignoring case. An empty query matches every title, and the
            // query "plan" matches "Trip Planning". Keying rows by chat id keeps each row tied to
            // its chat as the filter changes the list.
            LazyColumn {
                // A tap sends openChat with the chat's id and then switches the tab to the
                // conversation view.
                items(chats, key = { it.id }) { chat ->
                    ListItem(
                        headlineContent = { Text(chat.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(chat.model) },
                        leadingContent = AppLabels.chatIcon,
                        trailingContent = { IconButton({ moving = chat }, content = AppLabels.moveToFolderIcon) },
                        modifier = Modifier.clickable { model.command("openChat", "id" to chat.id); onOpen() }
                    )
                }
            }
        }
    }
    // The move sheet is drawn outside the Scaffold. Its dismiss callback clears the selection.
    moving?.let { MoveChatSheet(state, it, model) { moving = null } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Conversation(state: AppState, draft: String, attachments: List<Attachment>, model: MaiViewModel, onSettings: () -> Unit, onFiles: () -> Unit, onBack: () -> Unit) {
    // System back does the same as the arrow in the top bar.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var settingsOpen by remember { mutableStateOf(false) }
    var actionsFor by remember { mutableStateOf<Message?>(null) }
    var moving by remember { mutableStateOf(false) }
    // The live tool activity of the local agent belongs to the latest turn: after its user message.
    val messages = state.activeMessages
    // indexOfLast returns -1 when there is no user message, so cut becomes 0 and the activity goes
    // first. For the roles user, assistant, user, assistant, the last user message is at index 2,
    // so cut is 3 and the activity lands before the final reply.
    val cut = messages.indexOfLast { it.role == "user" } + 1
    // Remote chats merge no local activity. Each run is a list whose first message decides whether
    // it renders as a tool card or a bubble.
    val runs = toolMessageRuns(messages.take(cut) + (if (state.isRemote) emptyList() else state.agent.activity) + messages.drop(cut))
    val list = rememberLazyListState()
    // Keying on the run count and the streamed text jumps to the last run both when a run is added
    // and on every streamed chunk. The isNotEmpty check keeps lastIndex from being -1.
    LaunchedEffect(runs.size, state.streamed) { if (runs.isNotEmpty()) list.scrollToItem(runs.lastIndex) }
    // imePadding lifts the composer above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // Zero insets here, and in the chat list's Scaffold, avoid adding system insets again on
        // top of the outer Scaffold's padding.
        TopAppBar(
            title = { Text(state.activeTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            windowInsets = WindowInsets(0),
            navigationIcon = { IconButton(onBack, content = AppLabels.backToChatsIcon) },
            actions = {
                if (state.isRemote) IconButton(onFiles, content = AppLabels.browseRemoteFilesIcon)
                IconButton({ shareConversation(context, state) }, content = AppLabels.shareConversationIcon)
                IconButton({ model.openTerminal() }, content = AppLabels.conversationTerminalIcon)
                if (!state.isRemote) IconButton({ settingsOpen = true }, content = AppLabels.chatSettingsIcon)
            }
        )
        // Weight 1 gives the list all height left over, which keeps the composer pinned to the
        // bottom.
        LazyColumn(Modifier.weight(1f), list, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Runs have no key, so items are matched by position.
            items(runs) { run ->
                if (run.first().isActivity()) ToolRun(run)
                else MessageBubble(run.first(), state, model, { actionsFor = run.first() }) { moving = true }
            }
        }
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The setup shortcut appears only for local chats when no model is chosen. It opens
            // Settings.
            if (!state.isRemote && state.model.isBlank()) FilledTonalButton(onSettings, content = AppLabels.setUpProviderButton)
            ComposerAttachments(attachments, model)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AttachmentButton(state, model)
                // The draft lives in the view model. Each keystroke goes through model.draft, and
                // the field grows to five lines before scrolling.
                OutlinedTextField(draft, { model.draft(it) }, Modifier.weight(1f), placeholder = AppLabels.messagePlaceholder, maxLines = 5)
                // While a reply is generating, the send button becomes a stop button that sends
                // stopGeneration.
                if (state.busy) IconButton({ model.command("stopGeneration") }, content = AppLabels.stopReplyIcon)
                else IconButton({ model.send() }, content = AppLabels.sendMessageIcon)
            }
        }
    }
    actionsFor?.let { MessageActions(it, state, model) { actionsFor = null } }
    // The sheet needs the open chat's summary, found by state.chatID. If no summary matches,
    // nothing is drawn.
    if (moving) state.chats.find { it.id == state.chatID }?.let { MoveChatSheet(state, it, model) { moving = false } }
    if (settingsOpen) ChatSettingsSheet(state, model, onSettings) { settingsOpen = false }
}

@Composable
private fun MessageBubble(message: Message, state: AppState, model: MaiViewModel, onActions: () -> Unit, onMoveChat: () -> Unit) {
    // User messages align to the end and use the primary container colour. All other roles align
    // to the start.
    val user = message.role == "user"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        // The 320dp cap keeps long messages from spanning the screen. Tapping the bubble opens the
        // actions sheet for this message.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = if (user) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp).clickable(onClick = onActions)
        ) {
            Column(Modifier.padding(12.dp)) {
                MessageAttachments(message.attachments)
                // A reply being generated shows the streamed text until it lands.
                Text(if (message.status == "streaming") state.streamed else message.text)
            }
        }
        MessageActionsRow(message, state, model, onMoveChat)
    }
}

// One run of consecutive tool activity; failed calls are marked.
@Composable
private fun ToolRun(run: List<Message>) {
    val clipboard = LocalClipboardManager.current
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            for (step in run) {
                // Unspecified falls back to the default content colour, so only failed steps turn
                // red.
                val color = if (step.toolFailed) MaterialTheme.colorScheme.error else Color.Unspecified
                // The first line of a step's text is its heading and the rest is its body. Text
                // "A\nB\nC" with status "done" gives the heading "A · done" and the body "B\nC".
                // With no newline, the body is empty.
                Text("${step.text.substringBefore('\n')} · ${step.status}", color = color, style = MaterialTheme.typography.titleSmall)
                Text(step.text.substringAfter('\n', ""), color = color, style = MaterialTheme.typography.bodySmall, maxLines = 8, overflow = TextOverflow.Ellipsis)
            }
            // The copied text holds each step's full text with its status in parentheses, and
            // steps are separated by a blank line.
            TextButton({ clipboard.setText(AnnotatedString(run.joinToString("\n\n") { "${it.text}\n(${it.status})" })) }, content = AppLabels.copyToolDetailsButton)
        }
    }
}

// Model and system prompt for this chat; editing a prompt happens in Settings.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatSettingsSheet(state: AppState, model: MaiViewModel, onSettings: () -> Unit, onDismiss: () -> Unit) {
    // This holder is handed to each prompt row so a row can ask to edit a prompt.
    val editing = remember { mutableStateOf<Prompt?>(null) }
    // The effect enters composition each time editing becomes non-null. It clears the request,
    // closes the sheet and opens Settings, where prompts are edited.
    if (editing.value != null) LaunchedEffect(Unit) { editing.value = null; onDismiss(); onSettings() }
    // The models are the providers' own; ask for the current list.
    LaunchedEffect(Unit) { model.command("models") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn {
            item { SectionLabel("Model") }
            // The rows are built by index into the current lists, so they follow whatever the
            // latest state holds.
            items(state.models.size) { StringItemContent(state.models, state, model, it) }
            item { SectionLabel("System prompt") }
            items(state.prompts.size) { PromptItemContent(state.prompts, state, model, editing, it) }
        }
    }
}

/**
 * Builds plain text from the open chat's messages and lets the user pick an app to send it with,
 * using the chat title as the subject.
 */
private fun shareConversation(context: Context, state: AppState) {
    // Each message becomes "role: text", and messages are separated by a blank line, as in "user:
    // hi\n\nassistant: hello".
    val text = state.activeMessages.joinToString("\n\n") { "${it.role}: ${it.text}" }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, state.activeTitle).putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "Share conversation"))
}
