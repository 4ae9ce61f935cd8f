/*
 * Stand-in for the native MaiCore engine (libMaiKotlinBridge.so), which is not in this repository.
 * stubs/native/mai_bridge.c forwards MaiKotlinBridge's native methods here. It keeps the whole app
 * state as JSON in <dataDir>/state.json, handles the actions the app sends, and answers with the
 * whole state after every change. No network: remote hosts, providers and devices are played locally.
 */
package stubs.engine

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.garlanix.kotlin.generated.MaiKotlinBridge
import org.json.JSONObject

interface Area {
    fun handle(action: String, request: JSONObject): Boolean
    fun start() {}
    fun web(request: JSONObject, reply: (String) -> Unit): Boolean = false
}

object MaiEngine {
    lateinit var dataDir: File
    var state = JSONObject()
    private var onUpdate: MaiKotlinBridge.maiStart.update? = null
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "engine").apply { isDaemon = true } }
    private val areas: List<Area> = listOf(LocalChat, Agent, Settings, Remote, Shells, Web)

    @JvmStatic
    @Synchronized
    fun start(context: Any?, dataDir: String, identity: String, update: MaiKotlinBridge.maiStart.update) {
        this.dataDir = File(dataDir).apply { mkdirs() }
        val saved = File(dataDir, "state.json")
        state = if (saved.exists()) JSONObject(saved.readText()) else JSONObject()
        onUpdate = update
        areas.forEach { it.start() }
        state.put("ready", true)
        publish()
    }

    @JvmStatic
    @Synchronized
    fun execute(json: String) {
        val request = JSONObject(json)
        val action = request.optString("action")
        if (areas.none { it.handle(action, request) }) state.put("error", "Unknown action: $action")
        publish()
    }

    @JvmStatic
    fun webRequest(json: String, reply: MaiKotlinBridge.maiWebRequest.reply) {
        val request = JSONObject(json)
        synchronized(this) {
            if (areas.none { it.web(request) { answer -> reply.apply(answer) } }) {
                reply.apply(JSONObject().put("id", request.opt("id")).put("error", JSONObject()
                    .put("code", "NotSupportedError").put("message", "Unknown method")).toString())
            }
        }
    }

    /** Persists the state and hands all of it to the app; revision tells the app's screens it changed. */
    @Synchronized
    fun publish() {
        state.put("revision", state.optLong("revision") + 1)
        File(dataDir, "state.json").writeText(state.toString())
        onUpdate?.apply(state.toString())
    }

    /** Runs block on the engine thread after ms, under the engine lock, then publishes. */
    fun later(ms: Long, block: () -> Unit) {
        worker.schedule({ synchronized(this) { block(); publish() } }, ms, TimeUnit.MILLISECONDS)
    }
}
