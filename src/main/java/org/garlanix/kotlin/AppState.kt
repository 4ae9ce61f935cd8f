/*
 * Turns a JSON snapshot of the app into one immutable AppState. The companion decode builds every
 * nested part in one pass, mostly with the lenient opt getters. A few derived properties then
 * choose between the local chat and the remote session, so callers read one view whichever mode is
 * active. Copies are read-only snapshots; any change means decoding or copying into a new
 * instance.
 */
package org.garlanix.kotlin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults mirror what decode yields for absent keys: empty strings, false, empty lists, title
 * "New chat" and folderID "all". So a default-built AppState matches decoding an empty JSON object
 * in those fields.
 */
data class AppState(
    val ready: Boolean = false,
    val awake: Boolean = false,
    val error: String = "",
    val baseURL: String = "",
    val apiKey: String = "",
    val model: String = "",
    val chatID: String = "",
    val title: String = "New chat",
    val generating: Boolean = false,
    val loadingModels: Boolean = false,
    val streamed: String = "",
    val reasoning: String = "",
    val status: String = "",
    val selectedPromptID: String = "",
    val models: List<String> = emptyList(),
    val prompts: List<Prompt> = emptyList(),
    val messages: List<Message> = emptyList(),
    val chats: List<ChatSummary> = emptyList(),
    val remote: RemoteState = RemoteState(),
    val agent: AgentState = AgentState(),
    val providers: List<ProviderInfo> = emptyList(),
    val selectedProviderID: String = "",
    val folders: List<ChatFolder> = emptyList(),
    val folderID: String = "all",
    val pebble: PebbleState = PebbleState(),
    val settings: AppSettings = AppSettings(),
    val revision: Long = 0
) {
    /**
     * Remote mode depends only on a selected host, so an empty hostID means local mode even if
     * remote still holds sessions or messages.
     */
    val isRemote get() = remote.hostID.isNotEmpty()
    /**
     * In remote mode, local generating and loadingModels are ignored, so a stale local flag cannot
     * mark a remote session busy.
     */
    val busy get() = if (isRemote) remote.busy else generating || loadingModels
    val activeMessages get() = if (isRemote) remote.messages else messages
    /**
     * The remote title comes from the session whose id equals conversationID. If no session
     * matches, or conversationID is empty and no session has an empty id, the fallback "Remote
     * chat" is used.
     */
    val activeTitle get() = if (isRemote) remote.sessions.firstOrNull { it.id == remote.conversationID }?.title ?: "Remote chat" else title

    companion object {
        /**
         * Throws JSONException on malformed input or when a getString, getBoolean or getJSONArray
         * key is missing or mistyped. One bad list item fails the whole decode, so no partial
         * state is returned.
         */
        fun decode(json: String): AppState {
            val r = JSONObject(json)
            // Missing nested objects are replaced with empty ones so that later opt calls fall
            // back to their defaults instead of needing null checks.
            val rem = r.optJSONObject("remote") ?: JSONObject()
            val ag = r.optJSONObject("agent") ?: JSONObject()
            val terminal = rem.optJSONObject("terminal") ?: JSONObject()
            // Chat folders and the selected folder are read from "organization", not from the top
            // level. A missing "selected" key falls back to "all".
            val org = r.optJSONObject("organization") ?: JSONObject()
            // Several JSON keys differ from the property names, for example isGenerating to
            // generating, streamedText to streamed and streamedReasoning to reasoning. Renaming
            // either side breaks the mapping silently, because opt getters return defaults.
            return AppState(
                ready = r.optBoolean("ready"),
                awake = r.optBoolean("awake"),
                error = r.optString("error"),
                pebble = PebbleState.decode(r.optJSONObject("pebble")),
                baseURL = r.optString("baseURL"),
                apiKey = r.optString("apiKey"),
                model = r.optString("model"),
                chatID = r.optString("chatID"),
                title = r.optString("title", "New chat"),
                generating = r.optBoolean("isGenerating"),
                loadingModels = r.optBoolean("isLoadingModels"),
                streamed = r.optString("streamedText"),
                reasoning = r.optString("streamedReasoning"),
                status = r.optString("status"),
                selectedPromptID = r.optString("selectedPromptID"),
                models = objects(r.optJSONArray("models")).map { it.getString("id") },
                prompts = objects(r.optJSONArray("prompts")).map { Prompt(it.getString("id"), it.getString("name"), it.getString("text")) },
                messages = decodeMessages(r.optJSONArray("messages")),
                chats = objects(r.optJSONArray("chats")).map {
                    // updatedAt is in seconds and is scaled to milliseconds. For example, 1.5
                    // becomes 1500. A missing key makes optDouble return NaN, and NaN.toLong() is
                    // 0. A missing folderID files the chat under "unfiled".
                    ChatSummary(
                        it.getString("id"),
                        it.getString("title"),
                        it.optString("model"),
                        (it.optDouble("updatedAt") * 1000).toLong(),
                        folderID = it.optString("folderID", "unfiled")
                    )
                },
                remote = RemoteState(
                    hostID = rem.optString("selectedHostID"),
                    folder = rem.optString("selectedFolder"),
                    conversationID = rem.optString("conversationID"),
                    connected = rem.optBoolean("connected"),
                    busy = rem.optBoolean("busy"),
                    status = rem.optString("status"),
                    error = rem.optString("error"),
                    hosts = objects(rem.optJSONArray("hosts")).map { Host(it.getString("id"), it.getString("name"), it.getString("address"), it.getBoolean("pinned"), it.getBoolean("connected")) },
                    folders = objects(rem.optJSONArray("folders")).map { Folder(it.getString("cwd"), it.getString("name")) },
                    sessions = objects(rem.optJSONArray("sessions")).map {
                        // Unlike local chats, cwd is required here. It fills the slot that local
                        // chats use for the model and is passed again as the last argument, so
                        // sessions group by working directory.
                        ChatSummary(
                            it.getString("id"),
                            it.getString("title"),
                            it.getString("cwd"),
                            (it.optDouble("updatedAt") * 1000).toLong(),
                            it.getString("cwd")
                        )
                    },
                    messages = decodeMessages(rem.optJSONArray("messages")),
                    permission = rem.optJSONObject("permission"),
                    browserPath = rem.optString("browserPath", "."),
                    downloadPath = rem.optString("downloadPath"),
                    files = objects(rem.optJSONArray("files")).map { RemoteFile(it.getString("path"), it.getString("name"), it.getBoolean("directory"), it.optLong("size")) },
                    options = objects(rem.optJSONArray("options")),
                    toolsetOverride = rem.optBoolean("toolsetOverride"),
                    imageApiKeySaved = rem.optBoolean("imageApiKeySaved"),
                    canRewind = rem.optBoolean("canRewind"),
                    browserRoot = rem.optString("browserRoot"),
                    workspaceBusy = rem.optBoolean("workspaceBusy"),
                    workspaceError = rem.optString("workspaceError"),
                    writeEnabled = rem.optBoolean("writeEnabled"),
                    showHidden = rem.optBoolean("showHidden"),
                    hasMoreFiles = rem.optBoolean("hasMoreFiles"),
                    filePath = rem.optString("filePath"),
                    previewPath = rem.optString("previewPath"),
                    previewText = if (rem.isNull("previewText")) null else rem.optString("previewText"),
                    terminalRunning = rem.optBoolean("terminalRunning"),
                    terminalHistory = rem.optJSONArray("terminalHistory")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty(),
                    terminalEntries = objects(rem.optJSONArray("terminalEntries")).map { entry ->
                        ConsoleEntry(entry.getString("id"), entry.getString("command"), entry.getString("output"), entry.getBoolean("isError"), entry.getBoolean("isComplete"))
                    },
                    terminal = TerminalResult(terminal.optString("id"), terminal.optString("output"), terminal.optBoolean("running"), terminal.optBoolean("isError"))
                ),
                agent = AgentState(
                    enabled = ag.optBoolean("enabled"),
                    loading = ag.optBoolean("loading"),
                    error = ag.optString("error"),
                    remindersWriteEnabled = ag.optBoolean("remindersWriteEnabled", true),
                    tools = objects(ag.optJSONArray("tools")).map { AgentToolInfo(it.getString("name"), it.getString("description"), it.getBoolean("enabled")) },
                    servers = objects(ag.optJSONArray("servers")).map { McpInfo(it.getString("id"), it.getString("name"), it.getString("url"), it.getBoolean("enabled"), it.getBoolean("hasToken"), it.optBoolean("local"), it.optString("status"), it.optString("serverVersion"), it.optString("error")) },
                    skills = objects(ag.optJSONArray("skills")).map { SkillInfo(it.getString("name"), it.getString("description"), it.getString("body"), it.getString("toolName"), it.getBoolean("enabled"), it.optString("installType"), it.optString("repository"), it.optString("directory")) },
                    activity = objects(ag.optJSONArray("activity")).map { Message(it.getString("id"), "tool", "${it.getString("name")}\n${it.getString("text")}", it.getString("state")) },
                    approvals = objects(ag.optJSONArray("approvals")).map { LocalApproval(it.getString("id"), it.getString("name"), it.getString("description"), it.getString("arguments")) },
                    groups = objects(ag.optJSONArray("groups")).map { group ->
                        val toolsArray = group.getJSONArray("tools")
                        // The group's tools array is read with getJSONArray, so a group without
                        // "tools" throws. Each entry must be a string.
                        ToolGroupInfo(group.getString("id"), group.getString("name"), group.getString("description"), group.getBoolean("enabled"), (0 until toolsArray.length()).map { toolsArray.getString(it) })
                    }
                ),
                providers = objects(r.optJSONArray("providers")).map { ProviderInfo(it.getString("id"), it.getString("name"), it.getString("baseURL"), it.getString("apiKey"), it.getString("model")) },
                selectedProviderID = r.optString("selectedProviderID"),
                folders = objects(org.optJSONArray("folders")).map { ChatFolder(it.getString("id"), it.getString("name")) },
                folderID = org.optString("selected", "all"),
                settings = AppSettings(r.optJSONObject("settings")?.optBoolean("scanAttachments") ?: false),
                revision = r.optLong("revision")
            )
        }

        /**
         * Shared by the local and remote message lists, so any change to the message shape affects
         * both. id, role and text are required, while status and remoteID fall back to empty. Each
         * attachment needs name and mime, but path may be absent and becomes empty.
         */
        private fun decodeMessages(array: JSONArray?) = objects(array).map { item ->
            Message(
                item.getString("id"),
                item.getString("role"),
                item.getString("text"),
                item.optString("status"),
                attachments = objects(item.optJSONArray("attachments")).map { attachment ->
                    Attachment(
                        attachment.optString("path"),
                        attachment.getString("name"),
                        attachment.getString("mime")
                    )
                },
                remoteID = item.optString("remoteID")
            )
        }
    }
}
