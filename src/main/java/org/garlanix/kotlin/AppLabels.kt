package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value here is a composable lambda that reads no outer state, so it is built once when the
 * object initializes and the same instance is handed out on every use. The suppressions quiet
 * warnings from receivers like RowScope or LazyItemScope that these bodies never use.
 */
@Suppress("RedundantVisibilityModifier", "UnusedReceiverParameter", "UNUSED_ANONYMOUS_PARAMETER")
object AppLabels {
    internal val `lambda$-1607936162`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Allow once")
    }

    internal val `lambda$1813365532`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Deny")
    }

    /**
     * This has the same icon and description as the one before the chat-settings icon, but the two
     * are distinct instances. Removing either means repointing whatever refers to it.
     */
    internal val `lambda$-1532463820`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Terminal, contentDescription = "Open terminal")
    }

    internal val `lambda$1710015453`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Dns, contentDescription = "Choose host")
    }

    internal val `lambda$-1922745236`: @Composable () -> Unit = {
        androidx.compose.material3.Text("New chat")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     * The surrounding slot must carry the spoken label.
     */
    internal val `lambda$187946123`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Add, contentDescription = null)
    }

    internal val `lambda$-2132501721`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Search chats")
    }

    internal val `lambda$-335051258`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * The 8dp spacer keeps the icon from touching its label. The same icon, spacer and text
     * pattern repeats in the other row-content lambdas below.
     */
    internal val `lambda$-2110498858`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Folder, contentDescription = null)
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text("Files")
    }

    internal val `lambda$683224077`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Terminal, contentDescription = null)
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text("Console")
    }

    internal val `lambda$1147238755`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
    }

    internal val `lambda$463221661`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.AutoMirrored.Outlined.DriveFileMove, contentDescription = "Move conversation to folder")
    }

    /**
     * 18dp shrinks the icon below the Material3 default of 24dp so it sits inline with smaller
     * content.
     */
    internal val `lambda$-85525378`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val `lambda$1853601906`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back to chats")
    }

    internal val `lambda$-1299979447`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Folder, contentDescription = "Browse remote files")
    }

    internal val `lambda$-1528240398`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Share, contentDescription = "Share conversation")
    }

    internal val `lambda$-373972220`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Terminal, contentDescription = "Open terminal")
    }

    internal val `lambda$-693525523`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Tune, contentDescription = "Chat settings")
    }

    internal val `lambda$-1744712987`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Settings, contentDescription = null)
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text("Set up a provider to start chatting")
    }

    internal val `lambda$-679787926`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Message")
    }

    internal val `lambda$2031107244`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Stop, contentDescription = "Stop reply")
    }

    internal val `lambda$1194156213`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Send message")
    }

    /**
     * At 16dp this icon is smaller than the default so it sits beside the label text. The 8dp gap
     * matches the other icon-and-label rows.
     */
    internal val `lambda$-507616610`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text("Copy tool details")
    }

    internal val `lambda$-238365532`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Hosts")
    }

    /**
     * TopAppBar is marked experimental in Material3, so this opt-in is required to call it. The
     * title lambda is read only when this body runs, after the whole object has initialized, so
     * its position in the file does not matter.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val `lambda$-481682464`: @Composable () -> Unit = {
        androidx.compose.material3.TopAppBar(`lambda$-238365532`)
    }

    internal val `lambda$1810076649`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Add host")
    }

    internal val `lambda$827083272`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Add, contentDescription = null)
    }

    /**
     * The LazyItemScope receiver lets this serve directly as item content in a lazy list.
     */
    internal val `lambda$-900980918`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("On this device")
    }

    internal val `lambda$524910239`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Local")
    }

    internal val `lambda$-638693150`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Providers and chats on this Android device")
    }

    internal val `lambda$405094819`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.PhoneAndroid, contentDescription = null)
    }

    internal val `lambda$2039723283`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.MoreVert, contentDescription = "Host options")
    }

    internal val `lambda$-376084685`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Rename")
    }

    internal val `lambda$-523013550`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Reconnect")
    }

    internal val `lambda$-1182200689`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Disconnect")
    }

    internal val `lambda$-669942415`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Remove host")
    }

    /**
     * This is also item content for a lazy list. The whole icon, title and body text is fixed, so
     * it is built only once.
     */
    internal val `lambda$1801623141`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Outlined.Devices, "Your agents, wherever they run", "Pair with pmai on your computer using its connection link. Forwiroh connects securely across networks.")
    }

    /**
     * This Cancel label matches the other Cancel lambdas but is a separate value. Each can be
     * changed without touching the others.
     */
    internal val `lambda$2085555023`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Cancel")
    }

    internal val `lambda$-1627306234`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Save")
    }

    internal val `lambda$1164562756`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Cancel")
    }

    internal val `lambda$2101595743`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Rename host")
    }

    internal val `lambda$-1624367836`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Host name")
    }

    internal val `lambda$-2027455121`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Remove")
    }

    internal val `lambda$899051565`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Cancel")
    }

    internal val `lambda$-1239610393`: @Composable () -> Unit = {
        androidx.compose.material3.Text("This removes its saved connection and cached chats from this device.")
    }

    internal val `lambda$-754725721`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text("Scan host QR code")
    }

    internal val `lambda$-1508436145`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Connection link")
    }

    internal val `lambda$-860428558`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.ContentPaste, contentDescription = null)
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text("Paste link")
    }

    internal val `lambda$996163718`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Host name (optional)")
    }

    internal val `lambda$742538021`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Pair host")
    }

    /**
     * This renders nothing. It fills a slot that needs a non-null composable without emitting any
     * UI.
     */
    internal val `lambda$-1119826791`: @Composable () -> Unit = {
    }

    internal val `lambda$-744730408`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Deny")
    }

    internal val `lambda$-630512664`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Settings")
    }

    /**
     * Typography is read from MaterialTheme each time this composes. Sharing one lambda still
     * picks up the current theme rather than values fixed at creation.
     */
    internal val `lambda$801510468`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text("Make it yours", style = MaterialTheme.typography.headlineSmall)
    }

    internal val `lambda$942060603`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text("Appearance", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * No progress value is given, so the indicator is indeterminate. fillMaxWidth stretches it
     * across the list item.
     */
    internal val `lambda$-790852769`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    /**
     * The colour is taken from the active colour scheme at composition, so it follows theme
     * changes.
     */
    internal val `lambda$-310652778`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text("Provider saved", color = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$-1466235008`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Add, contentDescription = "Add prompt")
    }

    internal val `lambda$2032286928`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Edit, contentDescription = "Edit prompt")
    }

    internal val `lambda$938391871`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text("PocketMai \u00b7 Kotlin + MaiCore", Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }

    internal val `lambda$-1835893419`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Name")
    }

    internal val `lambda$-18327412`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Instructions")
    }

    internal val `lambda$169293099`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Save prompt")
    }

    internal val `lambda$987650199`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Keep awake")
    }
}
