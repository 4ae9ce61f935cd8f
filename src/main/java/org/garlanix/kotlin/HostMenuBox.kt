/*
 * Draws a host's options button and its dropdown menu as a composable lambda object. Every menu
 * item first closes the menu by setting the shared menu flag to false. It then either sends a
 * command to the view model or passes the host to the renaming or removing state for whoever
 * observes those. The disconnect entry is added only while the host reports itself connected.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class HostMenuBox(
  private val menu: MutableState<Boolean>,
  private val model: MaiViewModel,
  private val host: Host,
  private val renaming: MutableState<Host?>,
  private val removing: MutableState<Host?>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Box(contentAlignment = Alignment.TopStart) {
      // Clicking flips the expanded flag, so a second click on the button closes the menu again.
      IconButton(onClick = remember { toggleMenuAction(menu) }) { menuIcon() }
      DropdownMenu(
        expanded = menu.value,
        onDismissRequest = remember { dismissMenuAction(menu) }
      ) {
        DropdownMenuItem(
          text = { hostTitle(host) },
          onClick = remember(model, host) { openHostAction(model, host, menu) }
        )
        DropdownMenuItem(
          text = { renameLabel() },
          onClick = remember(host) { renameAction(host, menu, renaming) }
        )
        DropdownMenuItem(
          text = { connectLabel() },
          onClick = remember(model, host) { {
            menu.value = false
            model.command("host", "id" to host.id)
          } }
        )
        // The disconnect command carries no host id.
        if (host.connected) {
          DropdownMenuItem(
            text = { disconnectLabel() },
            onClick = remember(model) { {
              menu.value = false
              model.command("disconnect")
            } }
          )
        }
        DropdownMenuItem(
          text = { removeLabel() },
          onClick = remember(host) { {
            menu.value = false
            // The host is not removed here; it is only stored in removing for code that watches
            // that state.
            removing.value = host
          } }
        )
      }
    }
  }
}

// Labels and the icon come from the app's shared label lambdas.
private fun toggleMenuAction(menu: MutableState<Boolean>): () -> Unit = { menu.value = !menu.value }
private fun dismissMenuAction(menu: MutableState<Boolean>): () -> Unit = { menu.value = false }
@Composable private fun menuIcon() = AppLabels.hostOptionsIcon()
@Composable private fun hostTitle(host: Host) = Text(host.name)
private fun openHostAction(model: MaiViewModel, host: Host, menu: MutableState<Boolean>): () -> Unit = {
  menu.value = false
  model.command("host", "id" to host.id)
}
@Composable private fun renameLabel() = AppLabels.renameLabel()
private fun renameAction(host: Host, menu: MutableState<Boolean>, renaming: MutableState<Host?>): () -> Unit = {
  menu.value = false
  renaming.value = host
}
@Composable private fun connectLabel() = AppLabels.reconnectLabel()
@Composable private fun disconnectLabel() = AppLabels.disconnectLabel()
@Composable private fun removeLabel() = AppLabels.removeHostLabel()
