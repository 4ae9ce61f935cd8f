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
     * Each lambda is stored once, so every caller gets the same instance. Compose can then treat
     * the parameter as unchanged and skip recomposing the slot. Sharing one instance is only valid
     * because none of these lambdas reads or captures state.
     */
    private val `giveToolsTitle$lambda$1`: @Composable
    LazyItemScope.() -> Unit = {
        Text("Give your assistant tools", style = MaterialTheme.typography.headlineSmall)
    }

    private val `enableToolsSubtitle$lambda$2`: @Composable () -> Unit = {
        Text("Enable tools, MCP and skills")
    }

    private val `approvalNote$lambda$3`: @Composable () -> Unit = {
        Text("Tool calls ask for approval. File tools use the app’s private workspace.")
    }

    private val `findToolLabel$lambda$4`: @Composable () -> Unit = {
        Text("Find a tool")
    }

    /**
     * A null description keeps this icon out of screen reader announcements, so the meaning must
     * come from accompanying text.
     */
    private val `searchIcon$lambda$5`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * fillMaxWidth stretches the indicator across the whole list item instead of its default
     * width.
     */
    private val `progressBar$lambda$6`: @Composable
    LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private val `connectMoreTitle$lambda$7`: @Composable
    LazyItemScope.() -> Unit = {
        Text("Connect more capabilities", style = MaterialTheme.typography.headlineSmall)
    }

    private val `mcpDescription$lambda$8`: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Add Streamable HTTP MCP servers. MaiCore discovers their tools and handles the protocol; " +
                "tool calls use the same approval flow as built-in tools.",
        )
    }

    /**
     * The RowScope receiver fits a button's content slot. The 8 dp spacer separates the icon from
     * the label. The null description marks the icon as decorative, because the text already names
     * the action.
     */
    private val `addMcpServerButton$lambda$9`: @Composable
    RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add MCP server")
    }

    /**
     * onSurfaceVariant draws this note as secondary, de-emphasised text rather than body colour.
     */
    private val `enableToolsMcpNote$lambda$10`: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Enable tools in the Tools tab to use MCP servers in chat.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    private val `editMcpButton$lambda$11`: @Composable
    RowScope.() -> Unit = {
        Text("Edit")
    }

    private val `removeMcpButton$lambda$12`: @Composable
    RowScope.() -> Unit = {
        Text("Remove")
    }

    /**
     * Icon, title and body are passed by position, so their order must follow EmptyState's
     * parameter order.
     */
    private val `noServersEmptyState$lambda$13`: @Composable
    LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.Extension,
            "No servers yet",
            "Connect an MCP service to make its tools available to your local assistant.",
        )
    }

    private val `playbookTitle$lambda$14`: @Composable
    LazyItemScope.() -> Unit = {
        Text("Teach a repeatable workflow", style = MaterialTheme.typography.headlineSmall)
    }

    private val `skillsDescription$lambda$15`: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Skills use the same SKILL.md format as pmai and iOS. Enabled skills are exposed as tools, " +
                "and you approve their use in chat.",
        )
    }

    private val `addSkillButton$lambda$16`: @Composable
    RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add skill")
    }

    private val `enableToolsSkillsNote$lambda$17`: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "Enable tools in the Tools tab to use skills in chat.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    private val `editSkillButton$lambda$18`: @Composable
    RowScope.() -> Unit = {
        Text("Edit")
    }

    private val `removeSkillButton$lambda$19`: @Composable
    RowScope.() -> Unit = {
        Text("Remove")
    }

    private val `playbookEmptyState$lambda$20`: @Composable
    LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.AutoAwesome,
            "Build your own playbook",
            "Add instructions for a task you repeat, with a description of when the assistant should use them.",
        )
    }

    private val `remoteChatTitle$lambda$21`: @Composable
    LazyItemScope.() -> Unit = {
        Text("Remote chat settings", style = MaterialTheme.typography.headlineSmall)
    }

    private val `remoteChatDescription$lambda$22`: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            "These options come from the connected host. Its tools, skills and MCP services run there; " +
                "permission requests appear on this device.",
        )
    }

    private val `openRemoteChatEmptyState$lambda$23`: @Composable
    LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.Tune,
            "Open a remote chat",
            "Connect to a saved conversation to load the host’s available models and tool settings.",
        )
    }

    /**
     * No-receiver lambdas like this fit slots that provide no scope, such as text field labels.
     */
    private val `nameLabel$lambda$24`: @Composable () -> Unit = {
        Text("Name")
    }

    private val `mcpEndpointLabel$lambda$25`: @Composable () -> Unit = {
        Text("MCP endpoint URL")
    }

    /**
     * A placeholder only shows while the field is empty and is never the field's value, so an
     * untouched field still holds empty text.
     */
    private val `mcpEndpointPlaceholder$lambda$26`: @Composable () -> Unit = {
        Text("https://example.com/mcp")
    }

    private val `saveServerButton$lambda$27`: @Composable
    RowScope.() -> Unit = {
        Text("Save server")
    }

    /**
     * This matches the server form's Name label but is a separate instance, so the two forms can
     * change independently.
     */
    private val `skillNameLabel$lambda$28`: @Composable () -> Unit = {
        Text("Name")
    }

    private val `whenToUseLabel$lambda$29`: @Composable () -> Unit = {
        Text("When to use it")
    }

    private val `instructionsLabel$lambda$30`: @Composable () -> Unit = {
        Text("Instructions")
    }

    private val `saveSkillButton$lambda$31`: @Composable
    RowScope.() -> Unit = {
        Text("Save skill")
    }

    /**
     * This has the same text as the two list-row Remove lambdas but is a separate instance, so
     * editing one leaves the others unchanged.
     */
    private val `removeDialogButton$lambda$32`: @Composable
    RowScope.() -> Unit = {
        Text("Remove")
    }

    private val `cancelButton$lambda$33`: @Composable
    RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The getters return the stored instance instead of building a new lambda, so repeated calls
     * hand back the same object.
     */
    internal fun getGiveToolsTitle(): @Composable LazyItemScope.() -> Unit = `giveToolsTitle$lambda$1`

    internal fun getEnableToolsSubtitle(): @Composable () -> Unit = `enableToolsSubtitle$lambda$2`

    internal fun getApprovalNote(): @Composable () -> Unit = `approvalNote$lambda$3`

    internal fun getFindToolLabel(): @Composable () -> Unit = `findToolLabel$lambda$4`

    internal fun getSearchIcon(): @Composable () -> Unit = `searchIcon$lambda$5`

    internal fun getProgressBar(): @Composable LazyItemScope.() -> Unit = `progressBar$lambda$6`

    internal fun getConnectMoreTitle(): @Composable LazyItemScope.() -> Unit = `connectMoreTitle$lambda$7`

    internal fun getMcpDescription(): @Composable LazyItemScope.() -> Unit = `mcpDescription$lambda$8`

    internal fun getAddMcpServerButton(): @Composable
    RowScope.() -> Unit = `addMcpServerButton$lambda$9`

    internal fun getEnableToolsMcpNote(): @Composable LazyItemScope.() -> Unit = `enableToolsMcpNote$lambda$10`

    internal fun getEditMcpButton(): @Composable RowScope.() -> Unit = `editMcpButton$lambda$11`

    internal fun getRemoveMcpButton(): @Composable RowScope.() -> Unit = `removeMcpButton$lambda$12`

    internal fun getNoServersEmptyState(): @Composable LazyItemScope.() -> Unit = `noServersEmptyState$lambda$13`

    internal fun getPlaybookTitle(): @Composable LazyItemScope.() -> Unit = `playbookTitle$lambda$14`

    internal fun getSkillsDescription(): @Composable LazyItemScope.() -> Unit = `skillsDescription$lambda$15`

    internal fun getAddSkillButton(): @Composable RowScope.() -> Unit = `addSkillButton$lambda$16`

    internal fun getEnableToolsSkillsNote(): @Composable LazyItemScope.() -> Unit = `enableToolsSkillsNote$lambda$17`

    internal fun getEditSkillButton(): @Composable RowScope.() -> Unit = `editSkillButton$lambda$18`

    internal fun getRemoveSkillButton(): @Composable RowScope.() -> Unit = `removeSkillButton$lambda$19`

    internal fun getPlaybookEmptyState(): @Composable LazyItemScope.() -> Unit = `playbookEmptyState$lambda$20`

    internal fun getRemoteChatTitle(): @Composable LazyItemScope.() -> Unit = `remoteChatTitle$lambda$21`

    internal fun getRemoteChatDescription(): @Composable LazyItemScope.() -> Unit = `remoteChatDescription$lambda$22`

    internal fun getOpenRemoteChatEmptyState(): @Composable LazyItemScope.() -> Unit = `openRemoteChatEmptyState$lambda$23`

    internal fun getNameLabel(): @Composable () -> Unit = `nameLabel$lambda$24`

    internal fun getMcpEndpointLabel(): @Composable () -> Unit = `mcpEndpointLabel$lambda$25`

    internal fun getMcpEndpointPlaceholder(): @Composable () -> Unit = `mcpEndpointPlaceholder$lambda$26`

    internal fun getSaveServerButton(): @Composable RowScope.() -> Unit = `saveServerButton$lambda$27`

    internal fun getSkillNameLabel(): @Composable () -> Unit = `skillNameLabel$lambda$28`

    internal fun getWhenToUseLabel(): @Composable () -> Unit = `whenToUseLabel$lambda$29`

    internal fun getInstructionsLabel(): @Composable () -> Unit = `instructionsLabel$lambda$30`

    internal fun getSaveSkillButton(): @Composable RowScope.() -> Unit = `saveSkillButton$lambda$31`

    internal fun getRemoveDialogButton(): @Composable RowScope.() -> Unit = `removeDialogButton$lambda$32`

    internal fun getCancelButton(): @Composable RowScope.() -> Unit = `cancelButton$lambda$33`
}
