/*
 * Sends workspaceClose to the model when Compose disposes this effect result.
 */
package org.garlanix.kotlin

import androidx.compose.runtime.DisposableEffectResult

class RemoteWorkspaceDispose(private val model: MaiViewModel) : DisposableEffectResult {
  override fun dispose() {
    model.command("workspaceClose")
  }
}
