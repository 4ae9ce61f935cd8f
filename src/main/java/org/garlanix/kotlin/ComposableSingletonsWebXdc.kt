/*
 * Keeps fixed pieces of Compose UI in top-level lambda values, so every caller gets the same
 * lambda instance instead of a new one per recomposition. Each value's receiver type decides where
 * it fits: plain lambdas fill title, icon and dialog-text slots, LazyItemScope lambdas are list
 * items, and RowScope lambdas are button contents. None takes parameters; each only shows fixed
 * text, icons or a progress bar.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val appsTitleText: @Composable () -> Unit = { Text("Apps") }
/**
 * TopAppBar is marked experimental in Material 3, so this opt-in is needed and covers only this
 * property.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val topAppBar: @Composable () -> Unit = { TopAppBar(title = appsTitleText) }
internal val importXdcText: @Composable () -> Unit = { Text("Import .xdc") }
/**
 * A null description hides this icon from accessibility services, whereas closeIcon,
 * permissionsIcon and reloadIcon each carry a description.
 */
internal val fileOpenIcon: @Composable () -> Unit = { Icon(Icons.Outlined.FileOpen, contentDescription = null) }
internal val headlineItem: @Composable LazyItemScope.() -> Unit = { Text("Small apps, right here", Modifier.padding(20.dp), style = MaterialTheme.typography.headlineSmall) }
internal val descriptionItem: @Composable LazyItemScope.() -> Unit = { Text("Open WebXDC apps with their own saved state. Each app has separate storage and permissions.", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.bodyMedium) }
/**
 * The row lays out its children in order: icon, then an 8 dp gap, then the label.
 */
internal val importRemoteButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Dns, null); Spacer(Modifier.width(8.dp)); Text("Import from remote host") }
/**
 * Modifier order matters: fillMaxWidth runs first, then padding insets the bar, so in a 400 dp
 * wide list the bar draws 360 dp wide.
 */
internal val progressItem: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(Modifier.fillMaxWidth().padding(20.dp)) }
/**
 * Passes an icon and two fixed strings to EmptyState.
 */
internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = { EmptyState(Icons.Outlined.Widgets, "Bring an app", "Import a .xdc file from Files or a download. Your app stays available offline.") }
internal val widgetsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Widgets, contentDescription = null) }
internal val removeText: @Composable RowScope.() -> Unit = { Text("Remove") }
internal val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val deleteNoticeText: @Composable () -> Unit = { Text("Its saved status updates and permissions will also be deleted.") }
internal val closeIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Close app") }
internal val permissionsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Security, contentDescription = "App permissions") }
internal val reloadIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, contentDescription = "Reload app") }
internal val doneText: @Composable RowScope.() -> Unit = { Text("Done") }
internal val allowText: @Composable RowScope.() -> Unit = { Text("Allow") }
internal val denyText: @Composable RowScope.() -> Unit = { Text("Deny") }
internal val providerNoticeText: @Composable () -> Unit = { Text("It can send its input to your configured provider. Your API key stays in the native engine.") }
internal val addToComposerText: @Composable RowScope.() -> Unit = { Text("Add to composer") }
/**
 * Shows the same text as cancelText but is a separate value, so editing one leaves the other
 * unchanged.
 */
internal val addCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val addToChatQuestionText: @Composable () -> Unit = { Text("Add this to your chat?") }
