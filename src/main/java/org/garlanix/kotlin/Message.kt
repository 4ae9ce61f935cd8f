/*
 * Immutable chat message. Status, attachments and remoteID default to empty.
 */
package org.garlanix.kotlin

data class Message(
    val id: String,
    val role: String,
    val text: String,
    val status: String = "",
    val attachments: List<Attachment> = emptyList(),
    val remoteID: String = ""
)
