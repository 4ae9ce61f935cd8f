/*
 * Fixed set of four navigation destinations, each pairing a display label with a Material outlined
 * icon.
 */
package org.garlanix.kotlin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels are plain literals equal to the constant names, so renaming a constant does not change
 * its shown text.
 */
enum class Destination(val label: String, val icon: ImageVector) {
    Chats("Chats", Icons.AutoMirrored.Outlined.Chat),
    Hosts("Hosts", Icons.Outlined.Dns),
    Apps("Apps", Icons.Outlined.Widgets),
    Settings("Settings", Icons.Outlined.Settings),
}
