/*
 * Holds the app's fixed UI strings and icons as composable lambdas in a single object, so screens
 * pass a named value into a slot instead of writing Text or Icon inline. Each value is created
 * once, when the object initializes, and every read returns that same lambda instance. The
 * receiver type of each lambda decides where it fits. RowScope values go into row-shaped content
 * slots, LazyItemScope values go into lazy list items, and plain values go into ordinary slots
 * such as titles, placeholders and icons.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Many lambdas declare a RowScope or LazyItemScope receiver only so their type matches the slot
 * they fill, and they never use it. The suppressions silence the warnings that this pattern
 * raises.
 */
@Suppress("RedundantVisibilityModifier", "UnusedReceiverParameter", "UNUSED_ANONYMOUS_PARAMETER")
object AppLabels {
    /**
     * The RowScope receiver lets this lambda be passed straight to a slot typed as row content,
     * with the Text as the row's only child.
     */
    internal val allowOnceLabel: @Composable RowScope.() -> Unit = {
        Text("Allow once")
    }

    /**
     * This is kept separate from denyRemoteLabel even though both show the same word, so rewording
     * one leaves the other unchanged.
     */
    internal val denyLabel: @Composable RowScope.() -> Unit = {
        Text("Deny")
    }

    /**
     * This icon has a content description because accessibility services read it. It is identical
     * to conversationTerminalIcon but is a distinct value, so either one can change on its own.
     */
    internal val chatListTerminalIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Terminal, contentDescription = "Open terminal")
    }

    internal val chooseHostIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Dns, contentDescription = "Choose host")
    }

    internal val newChatLabel: @Composable () -> Unit = {
        Text("New chat")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     * The same holds for every icon in this object whose description is null.
     */
    internal val newChatIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
    }

    internal val searchChatsLabel: @Composable () -> Unit = {
        Text("Search chats")
    }

    internal val searchChatsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * The enclosing row places the Icon, the 8 dp Spacer and the Text in the order written.
     * consoleButton, setUpProviderButton, copyToolDetailsButton, scanQrButton and pasteLinkButton
     * repeat this same three-part pattern, so a spacing change must be made in each one.
     */
    internal val filesButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Folder, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Files")
    }

    internal val consoleButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Terminal, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Console")
    }

    internal val chatIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
    }

    internal val moveToFolderIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.DriveFileMove, contentDescription = "Move conversation to folder")
    }

    /**
     * At 18 dp this icon is smaller than the 24 dp default size for Material icons.
     */
    internal val folderChipIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    /**
     * The AutoMirrored variant flips horizontally in right-to-left layouts, so the arrow keeps
     * pointing toward the start edge.
     */
    internal val backToChatsIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back to chats")
    }

    internal val browseRemoteFilesIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Folder, contentDescription = "Browse remote files")
    }

    internal val shareConversationIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Share, contentDescription = "Share conversation")
    }

    internal val conversationTerminalIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Terminal, contentDescription = "Open terminal")
    }

    internal val chatSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Tune, contentDescription = "Chat settings")
    }

    internal val setUpProviderButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Settings, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Set up a provider to start chatting")
    }

    internal val messagePlaceholder: @Composable () -> Unit = {
        Text("Message")
    }

    internal val stopReplyIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Stop, contentDescription = "Stop reply")
    }

    internal val sendMessageIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Send message")
    }

    /**
     * At 16 dp this is the smallest icon in the object, below folderChipIcon's 18 dp.
     */
    internal val copyToolDetailsButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text("Copy tool details")
    }

    internal val hostsTitle: @Composable () -> Unit = {
        Text("Hosts")
    }

    /**
     * TopAppBar is marked experimental in Material 3, so calling it needs this opt-in. hostsTitle
     * is passed as the first, title, parameter and is read when the bar composes, not while the
     * object initializes.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val hostsTopBar: @Composable () -> Unit = {
        TopAppBar(hostsTitle)
    }

    internal val addHostLabel: @Composable () -> Unit = {
        Text("Add host")
    }

    internal val addHostIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
    }

    /**
     * SectionLabel receives only the heading text. The LazyItemScope receiver lets this value be
     * passed directly as a lazy list item's content.
     */
    internal val onThisDeviceSectionLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("On this device")
    }

    internal val localHostLabel: @Composable () -> Unit = {
        Text("Local")
    }

    internal val localHostDescription: @Composable () -> Unit = {
        Text("Providers and chats on this Android device")
    }

    internal val localDeviceIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.PhoneAndroid, contentDescription = null)
    }

    internal val hostOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreVert, contentDescription = "Host options")
    }

    internal val renameLabel: @Composable () -> Unit = {
        Text("Rename")
    }

    internal val reconnectLabel: @Composable () -> Unit = {
        Text("Reconnect")
    }

    internal val disconnectLabel: @Composable () -> Unit = {
        Text("Disconnect")
    }

    internal val removeHostLabel: @Composable () -> Unit = {
        Text("Remove host")
    }

    /**
     * EmptyState receives an icon, then a short headline, then a longer explanatory sentence.
     * Swapping the two strings would swap their roles on screen.
     */
    internal val noHostsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Outlined.Devices, "Your agents, wherever they run", "Pair with pmai on your computer using its connection link. Forwiroh connects securely across networks.")
    }

    /**
     * There are three separate Cancel labels, one each for pairing, renaming and removal. Each can
     * be reworded without touching the other two.
     */
    internal val cancelPairingLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val saveRenameLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val cancelRenameLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val renameHostTitle: @Composable () -> Unit = {
        Text("Rename host")
    }

    internal val hostNameLabel: @Composable () -> Unit = {
        Text("Host name")
    }

    internal val confirmRemoveLabel: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val cancelRemoveLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val removeHostText: @Composable () -> Unit = {
        Text("This removes its saved connection and cached chats from this device.")
    }

    internal val scanQrButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Scan host QR code")
    }

    internal val connectionLinkLabel: @Composable () -> Unit = {
        Text("Connection link")
    }

    internal val pasteLinkButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentPaste, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Paste link")
    }

    internal val optionalHostNameLabel: @Composable () -> Unit = {
        Text("Host name (optional)")
    }

    internal val pairHostLabel: @Composable RowScope.() -> Unit = {
        Text("Pair host")
    }

    /**
     * This renders nothing. It serves slots that take a non-null composable but should show
     * nothing.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val denyRemoteLabel: @Composable RowScope.() -> Unit = {
        Text("Deny")
    }

    internal val settingsTitle: @Composable () -> Unit = {
        Text("Settings")
    }

    /**
     * The text styles are read from MaterialTheme at composition time, so they follow the active
     * theme. This heading uses headlineSmall, and appearanceTitle uses titleMedium.
     */
    internal val makeItYoursTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Make it yours", style = MaterialTheme.typography.headlineSmall)
    }

    internal val appearanceTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Appearance", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * No progress value is given, so the bar is indeterminate and animates continuously.
     * fillMaxWidth makes it span the full width of the list item.
     */
    internal val modelsLoadingProgress: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    /**
     * The theme's primary color sets this confirmation apart from ordinary list text.
     */
    internal val providerSavedText: @Composable LazyItemScope.() -> Unit = {
        Text("Provider saved", color = MaterialTheme.colorScheme.primary)
    }

    internal val addPromptIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = "Add prompt")
    }

    internal val editPromptIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = "Edit prompt")
    }

    /**
     * The escape is a middle dot that separates the two names. The modifier is Text's second
     * positional parameter, and its 24 dp vertical padding adds space above and below the footer.
     * onSurfaceVariant gives the footer lower emphasis than body text.
     */
    internal val appFooterText: @Composable LazyItemScope.() -> Unit = {
        Text("PocketMai \u00b7 Kotlin + MaiCore", Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }

    internal val promptNameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    internal val promptInstructionsLabel: @Composable () -> Unit = {
        Text("Instructions")
    }

    internal val savePromptLabel: @Composable RowScope.() -> Unit = {
        Text("Save prompt")
    }

    internal val keepAwakeLabel: @Composable () -> Unit = {
        Text("Keep awake")
    }
}
