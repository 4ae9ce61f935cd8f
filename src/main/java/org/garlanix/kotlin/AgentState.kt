/*
 * Immutable snapshot of the local agent: its on, loading and error status, whether reminders may
 * be written, and lists of tools, servers, skills, activity, pending approvals and groups.
 */
package org.garlanix.kotlin

data class AgentToolInfo(val name: String, val description: String, val enabled: Boolean)

data class AgentState(
    val enabled: Boolean = false,
    val loading: Boolean = false,
    val error: String = "",
    val remindersWriteEnabled: Boolean = true,
    val tools: List<AgentToolInfo> = emptyList(),
    val servers: List<McpInfo> = emptyList(),
    val skills: List<SkillInfo> = emptyList(),
    val activity: List<Message> = emptyList(),
    val approvals: List<LocalApproval> = emptyList(),
    val groups: List<ToolGroupInfo> = emptyList(),
)
