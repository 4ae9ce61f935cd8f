package org.garlanix.kotlin

/**
 * A chat in the list. Locally model names the chat's model; for remote sessions it holds the cwd,
 * which is also the folder id.
 */
data class ChatSummary(val id: String, val title: String, val model: String, val updatedAt: Long, val folderID: String = "unfiled")
