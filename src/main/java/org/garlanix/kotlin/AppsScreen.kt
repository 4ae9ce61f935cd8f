package org.garlanix.kotlin

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * The Apps destination: the installed web apps, or the one that is open. WebXdcLibrary shows the
 * remote host's files in archive mode itself.
 */
@Composable
fun AppsDestination(state: AppState, model: MaiViewModel) {
    // The id of the open app; null shows the library.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    val id = open
    if (id == null) WebXdcLibrary(state, model) { open = it }
    else {
        BackHandler { open = null }
        WebXdcRunner(id, state, model) { open = null }
    }
}
