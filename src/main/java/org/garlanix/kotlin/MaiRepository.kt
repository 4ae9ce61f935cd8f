/*
 * Keeps the app state as a StateFlow fed by a native bridge. Init loads two native libraries and
 * an identity, then starts the bridge with a callback that receives state as JSON. Each callback
 * is posted to the main thread, decoded into AppState and passed on to the terminal sessions,
 * whose actions go back to the bridge through execute. Any failure replaces the whole state with
 * one that carries only an error message.
 */
package org.garlanix.kotlin

import android.app.Application
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.garlanix.kotlin.generated.MaiKotlinBridge

class MaiRepository(application: Application) {
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    private val main = Handler(Looper.getMainLooper())
    internal val terminals = TerminalSessions(application) { action, fields -> execute(action, *fields) }

    init {
        try {
            System.loadLibrary("SwiftJava")
            System.loadLibrary("MaiKotlinBridge")
            val identity = ForwirohIdentity.load(application)
            MaiKotlinBridge.maiStart(
                application,
                application.filesDir.resolve("pocketmai").path,
                identity
            ) { json ->
                main.post {
                    try {
                        mutableState.value = AppState.decode(json!!)
                        terminals.restore()
                        // The JSON is parsed again just for its shells array, and optJSONArray
                        // yields null when that key is absent.
                        terminals.receive(JSONObject(json).optJSONArray("shells"))
                    } catch (error: Exception) {
                        mutableState.value = AppState(
                            error = "Cannot read application state: ${error.localizedMessage}"
                        )
                    }
                }
            }
        } catch (error: Exception) {
            mutableState.value = AppState(error = "Could not open saved data: ${error.localizedMessage}")
        } catch (error: UnsatisfiedLinkError) {
            mutableState.value = AppState(error = "Native library could not load: ${error.localizedMessage}")
        }
    }

    fun openTerminal() {
        terminals.open(state.value)
    }

    fun execute(action: String, vararg fields: Pair<String, String>) {
        // Until the bridge reports a ready state, requests are dropped without notice.
        if (!state.value.ready) return
        val request = JSONObject().put("action", action)
        fields.forEach { (name, value) -> request.put(name, value) }
        MaiKotlinBridge.maiExecute(request.toString())
    }
}
