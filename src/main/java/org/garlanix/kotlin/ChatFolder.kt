/*
 * Chat folder, linking a stable id with its display name.
 */
package org.garlanix.kotlin

data class ChatFolder(val id: String, val name: String)
