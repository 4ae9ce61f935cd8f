/*
 * Holds a chat composer's draft text and attachments in saved state, so both outlive the view
 * model, and turns chat actions into named string commands for the app's repository. send
 * snapshots the draft, the attachments and the last user message id into a pending record before
 * issuing its command. The collector started in init watches repository state and finishes that
 * record once a newer user message appears. Every attachment change goes through setAttachments,
 * which keeps the flow and the saved copy in step.
 */
package org.garlanix.kotlin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MaiViewModel(
    application: Application,
    private val saved: SavedStateHandle
) : AndroidViewModel(application) {
    private val repository = (application as MaiApplication).repository
    val state: StateFlow<AppState> = repository.state
    internal val terminals: TerminalSessions = repository.terminals
    val draft: StateFlow<String> = saved.getStateFlow("draft", "")
    /**
     * Restored by decoding the saved string, with "[]" used when nothing was saved yet.
     */
    private val mutableAttachments = MutableStateFlow(Attachment.decode(saved.get<String>("attachments") ?: "[]"))
    val attachments: StateFlow<List<Attachment>> = mutableAttachments.asStateFlow()
    /**
     * Only one send is tracked; a later send replaces it.
     */
    private var pending: PendingSend? = null

    init {
        // Once a new user message shows up, the pending send is done: clear its draft and attachments.
        viewModelScope.launch {
            state.collect { app ->
                val send = pending ?: return@collect
                val latestUser = (if (send.remote) app.remote.messages else app.messages)
                    .lastOrNull { it.role == "user" }
                // A null previousUser means no earlier user message existed, so any user message
                // with an id counts. Otherwise the id must differ, as in "m6" against "m5".
                if (latestUser?.id != null && latestUser.id != send.previousUser) {
                    // The draft is cleared only if it still matches the sent text, so newer typing
                    // is kept.
                    if (draft.value == send.text) draft("")
                    send.attachments.forEach { File(it.path).delete() }
                    setAttachments(mutableAttachments.value.filter { attachment ->
                        send.attachments.none { it.path == attachment.path }
                    })
                    pending = null
                } else if (!app.busy && app.error.isNotEmpty()) {
                    // Idle with an error means the send failed: the draft and attachment files are
                    // left in place for another try.
                    pending = null
                }
            }
        }
    }

    fun openTerminal() = repository.openTerminal()
    fun draft(value: String) { saved["draft"] = value }
    fun command(action: String, vararg fields: Pair<String, String>) = repository.execute(action, *fields)

    private fun setAttachments(items: List<Attachment>) {
        mutableAttachments.value = items
        saved["attachments"] = Attachment.encode(items)
    }

    fun addAttachments(items: List<Attachment>) {
        // With 10 attached, remaining is 2; adding 3 throws IllegalArgumentException and nothing
        // is added.
        val remaining = 12 - mutableAttachments.value.size
        require(items.size <= remaining) { "Attach at most 12 items per message." }
        setAttachments(mutableAttachments.value + items)
    }

    fun removeAttachment(item: Attachment) {
        // The file is deleted as well as dropped from the list.
        File(item.path).delete()
        setAttachments(mutableAttachments.value.filterNot { it.path == item.path })
    }

    fun send() {
        val app = state.value
        val text = draft.value
        // Each guard returns silently, with no pending record and no command.
        if (!app.ready || app.busy || (text.isBlank() && attachments.value.isEmpty())) return
        if (app.isRemote && (!app.remote.connected || app.remote.conversationID.isEmpty())) return
        if (!app.isRemote && app.model.isBlank()) return
        // Taken before sending, as the baseline the collector compares against.
        val previousUser = app.activeMessages.lastOrNull { it.role == "user" }?.id
        pending = PendingSend(text, previousUser, attachments.value, app.isRemote)
        command(
            if (app.isRemote) "remoteSend" else "send",
            "text" to text,
            "attachments" to Attachment.encode(attachments.value)
        )
    }

    // Message actions: the local or remote command for the same action, by message id.
    fun retryFrom(id: String) = command(if (state.value.isRemote) "remoteRetry" else "retryMessage", "id" to id)
    fun restartFromUser(id: String) = command(if (state.value.isRemote) "remoteRestart" else "restartMessage", "id" to id)

    fun rewindFrom(message: Message, restart: Boolean, onDone: () -> Unit) {
        if (restart) restartFromUser(message.id) else retryFrom(message.id)
        // onDone runs right after the command is issued, without waiting for any result here.
        onDone()
    }

    fun resendEdited(message: Message, text: String, onDone: () -> Unit) {
        // Always issues the remote command, whatever the current mode.
        command("remoteEdit", "id" to message.id, "text" to text)
        onDone()
    }

    fun saveEdit(message: Message, text: String, onDone: () -> Unit) {
        command("editMessage", "id" to message.id, "text" to text)
        onDone()
    }

    fun deleteMessageWithRemoteRewind(message: Message, onDone: () -> Unit) {
        command(if (state.value.isRemote) "remoteDelete" else "deleteMessage", "id" to message.id)
        onDone()
    }

    private data class PendingSend(
        val text: String,
        val previousUser: String?,
        val attachments: List<Attachment>,
        val remote: Boolean
    )
}
