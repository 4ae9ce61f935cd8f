package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each control is a top-level value, so every caller gets the same lambda instance instead of a
 * new one built during composition.
 */
internal val PhotosLabel: @Composable () -> Unit = {
    Text("Photos")
}

internal val PhotosIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Photo,
        contentDescription = null
    )
}

internal val DocumentsLabel: @Composable () -> Unit = {
    Text("Documents")
}

internal val DocumentsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Description,
        contentDescription = null
    )
}

/**
 * The RowScope receiver lets this value fill a Material 3 button's content slot directly.
 */
internal val OkButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val CouldNotAttachFileText: @Composable () -> Unit = {
    Text("Could not attach file")
}

internal val DescriptionIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Description,
        contentDescription = null
    )
}

/**
 * The icon has a null description because the Text beside it already names the action, so screen
 * readers announce it once.
 */
internal val CopyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Copy")
}

internal val ShareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Share,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Share")
}

internal val RetryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Retry from here")
}

internal val RestartButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.RestartAlt,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(12.dp)
    )
    Text("Restart from here")
}

/**
 * These Cancel values show the same text but are separate values, so changing one leaves the other
 * dialogs as they are.
 */
internal val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val CancelFolderButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val DeleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete")
}

internal val CancelRenameButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Unlike the other icons, this one carries a description because nothing here gives it a visible
 * text label.
 */
internal val ManageFoldersIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.CreateNewFolder, contentDescription = "Manage conversation folders")
}

internal val NewFolderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("New folder")
}

internal val FolderIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Folder, contentDescription = null)
}

internal val SaveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save")
}

internal val CancelFolderDialogText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val FolderNameLabel: @Composable () -> Unit = {
    Text("Folder name")
}

internal val DeleteFolderButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete folder")
}

internal val CancelDeleteFolderText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val MoveConversationsText: @Composable () -> Unit = {
    Text("Its conversations will move to Unfiled.")
}
