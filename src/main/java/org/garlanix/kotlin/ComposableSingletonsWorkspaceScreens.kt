/*
 * Holds the screen's fixed icons and text labels as composable lambdas stored in object
 * properties, so each one is built once and every caller reuses that same instance instead of
 * creating a new lambda on each recomposition. The receiver type of each lambda sets which content
 * slots it can fill: plain, row-scoped, or lazy-list item.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWorkspaceScreensKt {
    /**
     * Each icon passes a string as its content description, which accessibility services read
     * aloud for controls that show only an icon.
     */
    val shareFileIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Share, "Share file") }
    val saveToDeviceIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Download, "Save to device") }
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
    /**
     * The RowScope receiver lets this lambda go straight into any content parameter typed as row
     * content, such as a button's label.
     */
    val filesText: @Composable RowScope.() -> Unit = {
        Text("Files")
    }
    val parentFolderIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.ArrowUpward, "Parent folder") }
    val pathText: @Composable () -> Unit = {
        Text("Path")
    }
    val openFolderIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Refresh, "Open folder") }
    val newFolderIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.CreateNewFolder, "New folder") }
    val uploadFileIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Upload, "Upload file") }
    val hiddenFilesText: @Composable () -> Unit = {
        Text("Hidden files")
    }
    val loadMoreFilesText: @Composable RowScope.() -> Unit = {
        Text("Load more files")
    }
    /**
     * The LazyItemScope receiver means it runs as a lazy list item, and the 24.dp padding applies
     * on all four sides of the message.
     */
    val emptyFolderText: @Composable LazyItemScope.() -> Unit = {
        Text("This folder is empty.", Modifier.padding(24.dp))
    }

    val newFolderLabelText: @Composable () -> Unit = {
        Text("New folder")
    }
    val nameText: @Composable () -> Unit = {
        Text("Name")
    }
    /**
     * This and createText share the RowScope receiver, so either can fill a row-scoped button
     * content slot.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val createText: @Composable RowScope.() -> Unit = {
        Text("Create")
    }
}
