/*
 * Part of the engine stand-in (see MaiEngine.kt). Owned by the chat area.
 * Stands in for the native engine's local chats and its calls to the LLM provider: chats, folders
 * and messages live in the state (each chat's messages also in <dataDir>/chats/<id>.json), and the
 * reply to a message is computed from it (quoted, with its word count and the model's name) and
 * streamed through streamedText in a few steps before it lands in messages.
 */
package stubs.engine

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LocalChat : Area {
    private const val STEP_MS = 150L
    // Bumped whenever a stream must stop, so its remaining steps do nothing.
    private var generation = 0

    private val state get() = MaiEngine.state

    override fun start() {
        generation++
        state.put("isGenerating", false).put("streamedText", "")
        // A reply cut short by a restart keeps what had streamed.
        messages().forEach { if (it.optString("status") == "streaming") it.put("status", "") }
        if (!state.has("settings")) state.put("settings", JSONObject().put("scanAttachments", true))
        if (!state.has("organization")) state.put("organization", JSONObject().put("folders", JSONArray()).put("selected", "all"))
        if (!state.has("chats")) state.put("chats", JSONArray())
    }

    override fun handle(action: String, request: JSONObject): Boolean {
        val id = request.optString("id")
        when (action) {
            "newChat" -> newChat()
            "openChat" -> open(id)
            "send" -> send(request.optString("text"), JSONArray(request.optString("attachments").ifEmpty { "[]" }))
            // A remote reply is the host's to stop.
            "stopGeneration" -> if (state.optJSONObject("remote")?.optString("selectedHostID").isNullOrEmpty()) stop() else return false
            "retryMessage", "restartMessage" -> rewind(id, action == "restartMessage")
            "editMessage" -> messages().find { it.optString("id") == id }?.put("text", request.optString("text"))
            "deleteMessage" -> setMessages(messages().filter { it.optString("id") != id })
            "selectFolder" -> organization().put("selected", id)
            "saveFolder" -> saveFolder(id, request.optString("name").trim())
            "removeFolder" -> removeFolder(id)
            "moveChat" -> chats().find { it.optString("id") == id }?.put("folderID", request.optString("folderID", "unfiled"))
            // The open chat keeps its model and prompt; Settings sets them as the current ones.
            "selectModel", "selectPrompt" -> {
                chats().find { it.optString("id") == state.optString("chatID") }?.put(if (action == "selectModel") "model" else "promptID", id)
                return false
            }
            else -> return false
        }
        save()
        return true
    }

    /** Streams a reply into the current chat; the agent uses it to report a tool's result. */
    fun stream(reply: String) {
        val id = UUID.randomUUID().toString()
        setMessages(messages() + JSONObject().put("id", id).put("role", "assistant").put("text", "").put("status", "streaming"))
        state.put("isGenerating", true).put("streamedText", "")
        val run = ++generation
        val words = reply.split(" ")
        // One step per word, at most eight.
        val steps = words.size.coerceAtMost(8)
        for (step in 1..steps) MaiEngine.later(STEP_MS * step) {
            if (run != generation) return@later
            val part = words.take(words.size * step / steps).joinToString(" ")
            state.put("streamedText", part)
            messages().find { it.optString("id") == id }?.put("text", part)
            if (step == steps) finish()
            save()
        }
    }

    private fun send(text: String, attachments: JSONArray) {
        val model = state.optString("model")
        if (state.optBoolean("isGenerating") || model.isBlank()) {
            state.put("error", if (model.isBlank()) "Choose a model in Settings first." else "A reply is still being written.")
            return
        }
        if (state.optString("chatID").isEmpty() || chats().none { it.optString("id") == state.optString("chatID") }) newChat()
        // The app deletes its copies once the message is delivered, so the chat keeps its own.
        val kept = JSONArray()
        for (i in 0 until attachments.length()) {
            val item = attachments.getJSONObject(i)
            val source = File(item.optString("path"))
            val target = File(MaiEngine.dataDir, "attachments/${UUID.randomUUID()}-${item.optString("name")}")
            if (source.isFile) source.copyTo(target)
            kept.put(JSONObject(item.toString()).put("path", if (source.isFile) target.path else ""))
        }
        setMessages(messages() + JSONObject().put("id", UUID.randomUUID().toString()).put("role", "user").put("text", text).put("attachments", kept))
        if (state.optString("title") == "New chat") {
            state.put("title", text.trim().split(Regex("\\s+")).take(6).joinToString(" ").ifEmpty { kept.optJSONObject(0)?.optString("name") ?: "New chat" })
        }
        state.put("error", "")
        touch()
        Agent.clearActivity()
        if (!Agent.propose(text)) stream(replyTo(text, kept))
    }

    private fun replyTo(text: String, attachments: JSONArray): String {
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        val names = (0 until attachments.length()).map { attachments.getJSONObject(it).optString("name") }
        val files = if (names.isEmpty()) "" else " and ${names.size} attachment${if (names.size == 1) "" else "s"} (${names.joinToString(", ")})"
        val prompts = state.optJSONArray("prompts")
        val prompt = (0 until (prompts?.length() ?: 0)).map { prompts!!.getJSONObject(it) }.find { it.optString("id") == state.optString("selectedPromptID") }
        val using = prompt?.let { ", using prompt ${it.optString("name")}" } ?: ""
        return "You wrote “${text.trim()}”: $words word${if (words == 1) "" else "s"}$files. — ${state.optString("model")}$using"
    }

    private fun finish() {
        messages().forEach { if (it.optString("status") == "streaming") it.put("status", "") }
        state.put("isGenerating", false).put("streamedText", "")
    }

    // Keeps what streamed so far; an empty reply is dropped.
    private fun stop() {
        if (!state.optBoolean("isGenerating")) return
        generation++
        setMessages(messages().filter { it.optString("status") != "streaming" || it.optString("text").isNotEmpty() })
        finish()
    }

    // Retry keeps the chat up to the user message; restart keeps only that message.
    private fun rewind(id: String, restart: Boolean) {
        stop()
        val all = messages()
        val at = all.indexOfFirst { it.optString("id") == id }
        val user = (at downTo 0).firstOrNull { all[it].optString("role") == "user" } ?: return
        if (state.optString("model").isBlank()) return
        setMessages(if (restart) listOf(all[user]) else all.take(user + 1))
        touch()
        Agent.clearActivity()
        stream(replyTo(all[user].optString("text"), all[user].optJSONArray("attachments") ?: JSONArray()))
    }

    private fun newChat() {
        stop()
        val id = UUID.randomUUID().toString()
        val folder = organization().optString("selected", "all").takeIf { it != "all" } ?: "unfiled"
        state.getJSONArray("chats").put(JSONObject().put("id", id).put("title", "New chat").put("model", state.optString("model"))
            .put("updatedAt", System.currentTimeMillis() / 1000.0).put("folderID", folder))
        state.put("chatID", id).put("title", "New chat").put("messages", JSONArray())
        Agent.clearActivity()
    }

    private fun open(id: String) {
        val chat = chats().find { it.optString("id") == id } ?: return
        stop()
        val saved = chatFile(id)
        state.put("chatID", id).put("title", chat.optString("title"))
            .put("messages", if (saved.exists()) JSONArray(saved.readText()) else JSONArray())
        chat.optString("model").ifEmpty { null }?.let { state.put("model", it) }
        if (chat.has("promptID")) state.put("selectedPromptID", chat.getString("promptID"))
        Agent.clearActivity()
    }

    private fun saveFolder(id: String, name: String) {
        if (name.isEmpty()) { state.put("error", "A folder needs a name."); return }
        val folders = organization().getJSONArray("folders")
        val folder = (0 until folders.length()).map { folders.getJSONObject(it) }.find { it.optString("id") == id }
        if (folder != null) folder.put("name", name)
        else folders.put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", name))
    }

    // The folder's chats go to "unfiled"; a selected folder falls back to "all".
    private fun removeFolder(id: String) {
        val folders = organization().getJSONArray("folders")
        organization().put("folders", JSONArray((0 until folders.length()).map { folders.getJSONObject(it) }.filter { it.optString("id") != id }))
        chats().filter { it.optString("folderID") == id }.forEach { it.put("folderID", "unfiled") }
        if (organization().optString("selected") == id) organization().put("selected", "all")
    }

    // Writes the open chat's messages to its file and refreshes its summary; newest chats first.
    private fun save() {
        val id = state.optString("chatID")
        val chat = chats().find { it.optString("id") == id } ?: return
        chatFile(id).apply { parentFile?.mkdirs() }.writeText(state.optJSONArray("messages")?.toString() ?: "[]")
        chat.put("title", state.optString("title"))
        state.put("chats", JSONArray(chats().sortedByDescending { it.optDouble("updatedAt") }))
    }

    // A new turn moves the chat to the top and records the model that answers it.
    private fun touch() {
        chats().find { it.optString("id") == state.optString("chatID") }
            ?.put("updatedAt", System.currentTimeMillis() / 1000.0)?.put("model", state.optString("model"))
    }

    private fun chatFile(id: String) = File(MaiEngine.dataDir, "chats/$id.json")
    private fun organization() = state.optJSONObject("organization") ?: JSONObject().put("folders", JSONArray()).put("selected", "all").also { state.put("organization", it) }
    private fun chats() = state.optJSONArray("chats").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
    private fun messages() = state.optJSONArray("messages").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
    private fun setMessages(items: List<JSONObject>) { state.put("messages", JSONArray(items)) }
}
