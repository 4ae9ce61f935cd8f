/*
 * Immutable value holding an id, name, description, enabled flag and tool strings.
 */
package org.garlanix.kotlin

data class ToolGroupInfo(
    val id: String,
    val name: String,
    val description: String,
    val enabled: Boolean,
    val tools: List<String>,
)
