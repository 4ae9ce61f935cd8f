/*
 * Holds one immutable snapshot of a remote session: selected host, folder and conversation,
 * connection and busy flags, status and error text, chat lists, file browser and preview fields,
 * and terminal output. Every property has a default, so constructing it with no arguments gives an
 * empty, disconnected state.
 */
package org.garlanix.kotlin

import org.json.JSONObject

/**
 * As a data class, equality compares every property, and copy() derives a changed snapshot. The
 * permission and options entries are mutable JSONObject values, so copies share them.
 */
data class RemoteState(
    val hostID: String = "",
    val folder: String = "",
    val conversationID: String = "",
    val connected: Boolean = false,
    val busy: Boolean = false,
    val status: String = "",
    val error: String = "",
    val hosts: List<Host> = emptyList(),
    val folders: List<Folder> = emptyList(),
    val sessions: List<ChatSummary> = emptyList(),
    val messages: List<Message> = emptyList(),
    val permission: JSONObject? = null,
    val browserPath: String = ".",
    val downloadPath: String = "",
    val files: List<RemoteFile> = emptyList(),
    val options: List<JSONObject> = emptyList(),
    val toolsetOverride: Boolean = false,
    val imageApiKeySaved: Boolean = false,
    val canRewind: Boolean = false,
    val browserRoot: String = "",
    val workspaceBusy: Boolean = false,
    val workspaceError: String = "",
    val writeEnabled: Boolean = false,
    val showHidden: Boolean = false,
    val hasMoreFiles: Boolean = false,
    val filePath: String = "",
    val previewPath: String = "",
    val previewText: String? = null,
    val terminalRunning: Boolean = false,
    val terminalHistory: List<String> = emptyList(),
    val terminalEntries: List<ConsoleEntry> = emptyList(),
    val terminal: TerminalResult = TerminalResult(),
)
