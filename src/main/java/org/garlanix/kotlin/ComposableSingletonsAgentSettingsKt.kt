/*
 * Holds one fixed instance of each piece of static agent-settings UI content, such as headings,
 * descriptions, empty states, button contents and text-field labels, so callers can pass the same
 * composable lambda on every composition. Each private val is built once, when the object is first
 * accessed, and captures no outside state; it reads nothing but its literals and, for some,
 * MaterialTheme. Each internal getter hands back that stored instance unchanged. The receiver type
 * of a lambda decides where it fits: LazyItemScope for lazy list items, RowScope for button
 * content slots, and no receiver for label, placeholder and icon slots.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, state-free composable lambdas used by the agent settings screens.
 */
public object ComposableSingletonsAgentSettingsKt {
    /**
     * Lazy-list heading; headlineSmall is looked up from MaterialTheme when the lambda runs, so a
     * theme change restyles it without a new lambda.
     */
    private val giveToolsTitle: @Composable
    LazyItemScope.() -> Unit = {
        Text("Give your assistant tools", style = MaterialTheme.typography.headlineSmall)
    }

    private val enableToolsSubtitle: @Composable () -> Unit = {
        Text("Enable tools, MCP and skills")
    }

    /**
     * Receiver-less, so it can fill any plain composable slot rather than only a lazy list item.
     */
    private val approvalNote: @Composable () -> Unit = {
        Text("Tool calls ask for approval. File tools use the app’s private workspace.")
    }

    private val findToolLabel: @Composable () -> Unit = {
        Text("Find a tool")
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative, so the
     * label beside it has to carry the meaning.
     */
    private val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * No progress value is passed, so the bar is indeterminate; fillMaxWidth stretches it across
     * the lazy item's width.
     */
    private val progressBar: @Composable
    LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private val connectMoreTitle: @Composable
    LazyItemScope.() -> Unit = {
        Text("Connect more capabilities", style = MaterialTheme.typography.headlineSmall)
    }

    private val mcpDescription: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Add Streamable HTTP MCP servers. MaiCore discovers their tools and handles the protocol; " +
                "tool calls use the same approval flow as built-in tools.",
        )
    }

    /**
     * RowScope content for a button: icon, an 8 dp gap, then the label, in that order. The icon is
     * decorative because the label names the action.
     */
    private val addMcpServerButton: @Composable
    RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add MCP server")
    }

    /**
     * onSurfaceVariant gives this note a muted color that sets it apart from the main description
     * above it.
     */
    private val enableToolsMcpNote: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Enable tools in the Tools tab to use MCP servers in chat.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Same text as editSkillButton but a separate instance, so relabeling one leaves the other
     * section's button as it is.
     */
    private val editMcpButton: @Composable
    RowScope.() -> Unit = {
        Text("Edit")
    }

    private val removeMcpButton: @Composable
    RowScope.() -> Unit = {
        Text("Remove")
    }

    /**
     * EmptyState receives the icon and two strings positionally, so the strings' order must match
     * EmptyState's parameter order.
     */
    private val noServersEmptyState: @Composable
    LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.Extension,
            "No servers yet",
            "Connect an MCP service to make its tools available to your local assistant.",
        )
    }

    private val playbookTitle: @Composable
    LazyItemScope.() -> Unit = {
        Text("Teach a repeatable workflow", style = MaterialTheme.typography.headlineSmall)
    }

    private val skillsDescription: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Skills use the same SKILL.md format as pmai and iOS. Enabled skills are exposed as tools, " +
                "and you approve their use in chat.",
        )
    }

    /**
     * Same icon, 8 dp gap and label layout as addMcpServerButton; keep the spacing in step if both
     * buttons should look alike.
     */
    private val addSkillButton: @Composable
    RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add skill")
    }

    private val enableToolsSkillsNote: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Enable tools in the Tools tab to use skills in chat.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    private val editSkillButton: @Composable
    RowScope.() -> Unit = {
        Text("Edit")
    }

    /**
     * One of three separate "Remove" contents, with removeMcpButton and removeDialogButton; each
     * can be changed on its own.
     */
    private val removeSkillButton: @Composable
    RowScope.() -> Unit = {
        Text("Remove")
    }

    private val playbookEmptyState: @Composable
    LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.AutoAwesome,
            "Build your own playbook",
            "Add instructions for a task you repeat, with a description of when the assistant should use them.",
        )
    }

    /**
     * Heading for the remote chat settings; like the other headings it takes headlineSmall from
     * the theme.
     */
    private val remoteChatTitle: @Composable
    LazyItemScope.() -> Unit = {
        Text("Remote chat settings", style = MaterialTheme.typography.headlineSmall)
    }

    private val remoteChatDescription: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "These options come from the connected host. Its tools, skills and MCP services run there; " +
                "permission requests appear on this device.",
        )
    }

    /**
     * Empty state for the remote section, with Tune as its icon; argument order follows the other
     * EmptyState calls.
     */
    private val openRemoteChatEmptyState: @Composable
    LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.Tune,
            "Open a remote chat",
            "Connect to a saved conversation to load the host’s available models and tool settings.",
        )
    }

    private val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    private val mcpEndpointLabel: @Composable () -> Unit = {
        Text("MCP endpoint URL")
    }

    /**
     * Placeholder text shows only while the endpoint field is empty; it is display text and puts
     * no value into the field.
     */
    private val mcpEndpointPlaceholder: @Composable () -> Unit = {
        Text("https://example.com/mcp")
    }

    private val saveServerButton: @Composable
    RowScope.() -> Unit = {
        Text("Save server")
    }

    /**
     * Same text as nameLabel, kept as its own instance so the server and skill forms can be
     * relabeled independently.
     */
    private val skillNameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    private val whenToUseLabel: @Composable () -> Unit = {
        Text("When to use it")
    }

    private val instructionsLabel: @Composable () -> Unit = {
        Text("Instructions")
    }

    private val saveSkillButton: @Composable
    RowScope.() -> Unit = {
        Text("Save skill")
    }

    /**
     * A third "Remove" content, separate from the two list-row buttons so its label can differ
     * from theirs.
     */
    private val removeDialogButton: @Composable
    RowScope.() -> Unit = {
        Text("Remove")
    }

    private val cancelButton: @Composable
    RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The getters return the stored instance and never build a new lambda, so repeated calls give
     * the same reference and an equality check on the slot parameter sees no change between
     * compositions.
     */
    internal fun getGiveToolsTitle(): @Composable LazyItemScope.() -> Unit = giveToolsTitle

    internal fun getEnableToolsSubtitle(): @Composable () -> Unit = enableToolsSubtitle

    internal fun getApprovalNote(): @Composable () -> Unit = approvalNote

    internal fun getFindToolLabel(): @Composable () -> Unit = findToolLabel

    internal fun getSearchIcon(): @Composable () -> Unit = searchIcon

    internal fun getProgressBar(): @Composable LazyItemScope.() -> Unit = progressBar

    internal fun getConnectMoreTitle(): @Composable LazyItemScope.() -> Unit = connectMoreTitle

    internal fun getMcpDescription(): @Composable LazyItemScope.() -> Unit = mcpDescription

    /**
     * The return type repeats the field's RowScope receiver; it must match for the getter to
     * compile.
     */
    internal fun getAddMcpServerButton(): @Composable
    RowScope.() -> Unit = addMcpServerButton

    internal fun getEnableToolsMcpNote(): @Composable LazyItemScope.() -> Unit = enableToolsMcpNote

    internal fun getEditMcpButton(): @Composable RowScope.() -> Unit = editMcpButton

    internal fun getRemoveMcpButton(): @Composable RowScope.() -> Unit = removeMcpButton

    internal fun getNoServersEmptyState(): @Composable LazyItemScope.() -> Unit = noServersEmptyState

    internal fun getPlaybookTitle(): @Composable LazyItemScope.() -> Unit = playbookTitle

    internal fun getSkillsDescription(): @Composable LazyItemScope.() -> Unit = skillsDescription

    internal fun getAddSkillButton(): @Composable RowScope.() -> Unit = addSkillButton

    internal fun getEnableToolsSkillsNote(): @Composable LazyItemScope.() -> Unit = enableToolsSkillsNote

    internal fun getEditSkillButton(): @Composable RowScope.() -> Unit = editSkillButton

    internal fun getRemoveSkillButton(): @Composable RowScope.() -> Unit = removeSkillButton

    internal fun getPlaybookEmptyState(): @Composable LazyItemScope.() -> Unit = playbookEmptyState

    internal fun getRemoteChatTitle(): @Composable LazyItemScope.() -> Unit = remoteChatTitle

    internal fun getRemoteChatDescription(): @Composable LazyItemScope.() -> Unit = remoteChatDescription

    internal fun getOpenRemoteChatEmptyState(): @Composable LazyItemScope.() -> Unit = openRemoteChatEmptyState

    /**
     * Each getter's type mirrors its field, so a lambda's slot type changes only by editing both
     * the field and its getter.
     */
    internal fun getNameLabel(): @Composable () -> Unit = nameLabel

    internal fun getMcpEndpointLabel(): @Composable () -> Unit = mcpEndpointLabel

    internal fun getMcpEndpointPlaceholder(): @Composable () -> Unit = mcpEndpointPlaceholder

    internal fun getSaveServerButton(): @Composable RowScope.() -> Unit = saveServerButton

    internal fun getSkillNameLabel(): @Composable () -> Unit = skillNameLabel

    internal fun getWhenToUseLabel(): @Composable () -> Unit = whenToUseLabel

    internal fun getInstructionsLabel(): @Composable () -> Unit = instructionsLabel

    internal fun getSaveSkillButton(): @Composable RowScope.() -> Unit = saveSkillButton

    internal fun getRemoveDialogButton(): @Composable RowScope.() -> Unit = removeDialogButton

    /**
     * Last getter; adding more static content follows the same pattern of a private val plus an
     * internal getter of the same function type.
     */
    internal fun getCancelButton(): @Composable RowScope.() -> Unit = cancelButton
}
