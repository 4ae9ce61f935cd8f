/*
 * Part of the engine stand-in (see MaiEngine.kt). Owned by the webxdc area.
 * Stands in for MaiCore's answers to web apps (MaiKotlinBridge.maiWebRequest): providers, models,
 * complete (streamed as events for the request's id, then one final reply without "event") and
 * cancel. Providers and models are the ones saved in the state; the completion quotes the last user
 * message with its word count and the model's name, like the chat reply.
 */
package stubs.engine

import org.json.JSONArray
import org.json.JSONObject

object Web : Area {
    // Streaming completions by request id; a cancel or a newer request with the same id ends one.
    private val streams = mutableMapOf<String, Any>()

    override fun handle(action: String, request: JSONObject): Boolean = false

    override fun start() { streams.clear() }

    override fun web(request: JSONObject, reply: (String) -> Unit): Boolean {
        val id = request.optString("id")
        val options = request.optJSONObject("options") ?: JSONObject()
        fun answer(result: Any) = reply(JSONObject().put("id", id).put("result", result).toString())
        fun fail(code: String, message: String) = reply(JSONObject().put("id", id).put("error", JSONObject().put("code", code).put("message", message)).toString())
        val state = MaiEngine.state
        val providers = state.optJSONArray("providers") ?: JSONArray()
        when (request.optString("method")) {
            // API keys stay in the engine.
            "providers" -> answer(JSONArray().apply {
                for (i in 0 until providers.length()) providers.getJSONObject(i).let { p ->
                    put(JSONObject().put("id", p.optString("id")).put("name", p.optString("name")).put("model", p.optString("model"))
                        .put("selected", p.optString("id") == state.optString("selectedProviderID")))
                }
            })
            "models" -> answer(JSONArray().apply { models(state, providers).forEach { put(JSONObject().put("id", it)) } })
            "complete" -> {
                val model = options.optString("model").ifEmpty { state.optString("model") }.ifEmpty { models(state, providers).firstOrNull().orEmpty() }
                if (model.isEmpty()) { fail("InvalidStateError", "Set up a provider first."); return true }
                val messages = options.optJSONArray("messages") ?: JSONArray()
                val said = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.optString("role") == "user" }
                    ?.let { it.optString("content").ifEmpty { it.optString("text") } } ?: options.optString("prompt")
                val words = said.split(Regex("\\s+")).count { it.isNotEmpty() }
                val text = "You wrote “${said.trim()}”: $words word${if (words == 1) "" else "s"}. — $model"
                val token = Any()
                streams[id] = token
                // One delta event per word, then the whole text as the final reply.
                val chunks = Regex("\\S+\\s*").findAll(text).map { it.value }.toList()
                chunks.forEachIndexed { index, chunk ->
                    MaiEngine.later(20L * (index + 1)) { if (streams[id] === token) reply(JSONObject().put("id", id).put("event", "delta").put("delta", chunk).toString()) }
                }
                MaiEngine.later(20L * (chunks.size + 1)) { if (streams[id] === token) { streams.remove(id); answer(JSONObject().put("text", text).put("model", model).put("finishReason", "stop")) } }
            }
            // The cancel carries the stream's id, so its answer ends that stream on the page.
            "cancel" -> { streams.remove(id); fail("AbortError", "Cancelled") }
            else -> return false
        }
        return true
    }

    // The loaded model list, else the saved providers' model fields.
    private fun models(state: JSONObject, providers: JSONArray): List<String> {
        val loaded = state.optJSONArray("models") ?: JSONArray()
        val ids = (0 until loaded.length()).map { loaded.getJSONObject(it).optString("id") }
        return ids.ifEmpty { (0 until providers.length()).map { providers.getJSONObject(it).optString("model") } }.filter { it.isNotEmpty() }.distinct()
    }
}
