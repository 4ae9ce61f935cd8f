/*
 * Immutable record of one MCP server entry. Optional fields default to false or empty strings.
 */
package org.garlanix.kotlin

data class McpInfo(val id: String, val name: String, val url: String, val enabled: Boolean, val hasToken: Boolean,
    val local: Boolean = false, val status: String = "", val serverVersion: String = "", val error: String = "")
