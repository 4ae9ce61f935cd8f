/*
 * Part of the engine stand-in (see MaiEngine.kt). Owned by the settings area. It stands in for the
 * native engine's settings: providers and their models, prompts, keep-awake, MCP server entries,
 * skills, reminders (kept in <dataDir>/reminders.json, the file ReminderNotifications reads) and the
 * Pebble watch, which it plays itself. MCP servers are contacted only on this machine (localhost).
 */
package stubs.engine

import java.io.File
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies each settings action from handle directly to MaiEngine.state, or to files under
 * MaiEngine.dataDir for MCP tokens, skill folders and reminders, and returns false for an action
 * it does not know. A failed check is written as text to the state's "error" key, or to the pebble
 * object's own "error", rather than being thrown. No network or watch is involved: the model list
 * comes from the saved providers, and the six-digit pairing code is drawn at random, each after a
 * fixed 300 ms delay through MaiEngine.later.
 */
object Settings : Area {
    private val state get() = MaiEngine.state
    private val random = SecureRandom()

    override fun start() {
        // A model load or a pairing cut short by a restart starts over.
        state.put("isLoadingModels", false)
        val pebble = obj("pebble")
        pebble.put("listening", pebble.optBoolean("enabled")).put("pairing", false).put("code", "")
        // The file exists from the start, so each later write is a replacement the app hears of.
        if (!File(MaiEngine.dataDir, "reminders.json").exists()) reminders {}
    }

    override fun handle(action: String, request: JSONObject): Boolean {
        val id = request.optString("id")
        val enabled = request.optString("enabled") == "true"
        when (action) {
            "provider" -> saveProvider(request)
            "selectProvider" -> selectProvider(id)
            "removeProvider" -> removeProvider(id)
            "models" -> loadModels()
            "selectModel" -> state.put("model", id)
            "savePrompt" -> savePrompt(request)
            "selectPrompt" -> state.put("selectedPromptID", id)
            "awake" -> state.put("awake", enabled)
            "saveMcp" -> saveMcp(request)
            "mcpServerEnabled" -> find(list(obj("agent"), "servers"), "id", id)?.let {
                refreshMcp(it.put("enabled", enabled))
            }
            "refreshMcpServer" -> find(list(obj("agent"), "servers"), "id", id)?.let(::refreshMcp)
            "removeMcp" -> {
                remove(list(obj("agent"), "servers"), "id", id)
                saveTokens(tokens().apply { remove(id) })
            }
            "saveSkill" -> saveSkill(request)
            "removeSkill" -> remove(list(obj("agent"), "skills"), "name", request.optString("name"))
                ?.let { File(it.optString("directory")).deleteRecursively() }
            "remindersWriteEnabled" -> obj("agent").put("remindersWriteEnabled", enabled)
            "remindersAlerts" -> reminders { it.put("notificationsEnabled", enabled) }
            "reminders_add", "reminders_update", "reminders_remove" -> reminder(action, request)
            "pebbleEnable", "pebblePair", "pebbleApprove", "pebbleForget", "pebblePrompt" -> pebble(action, request)
            else -> return false
        }
        return true
    }

    // Providers: the selected one gives the chat its endpoint, key and model.
    private fun saveProvider(request: JSONObject) {
        val id = request.optString("id")
        val name = request.optString("name")
        val url = request.optString("baseURL")
        if (name.isBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return fail("A provider needs a name and an http(s) base URL.")
        }
        val providers = list(state, "providers")
        val entry = find(providers, "id", id) ?: JSONObject().put("id", id).also { providers.put(it) }
        entry.put("name", name).put("baseURL", url).put("apiKey", request.optString("apiKey"))
            .put("model", request.optString("model"))
        // The first provider is selected at once; saving the selected one updates the chat.
        val selected = state.optString("selectedProviderID")
        if (selected == id || find(providers, "id", selected) == null) selectProvider(id)
        state.put("error", "")
    }

    private fun selectProvider(id: String) {
        val provider = find(list(state, "providers"), "id", id) ?: return fail("No provider $id.")
        state.put("selectedProviderID", id).put("baseURL", provider.optString("baseURL"))
            .put("apiKey", provider.optString("apiKey")).put("model", provider.optString("model"))
    }

    private fun removeProvider(id: String) {
        val providers = list(state, "providers")
        if (providers.length() < 2) return fail("The last provider cannot be removed.")
        remove(providers, "id", id) ?: return
        if (state.optString("selectedProviderID") == id) selectProvider(providers.getJSONObject(0).getString("id"))
    }

    // There is no provider API here: the models are the saved providers' own model fields.
    private fun loadModels() {
        state.put("isLoadingModels", true)
        MaiEngine.later(300) {
            val names = objects(list(state, "providers")).map { it.optString("model") }.filter { it.isNotBlank() }.distinct()
            state.put("models", JSONArray(names.map { JSONObject().put("id", it) })).put("isLoadingModels", false)
        }
    }

    private fun savePrompt(request: JSONObject) {
        val name = request.optString("name")
        val text = request.optString("text")
        if (name.isBlank() || text.isBlank()) return fail("A prompt needs a name and instructions.")
        val prompts = list(state, "prompts")
        val id = request.optString("id").ifEmpty { UUID.randomUUID().toString() }
        (find(prompts, "id", id) ?: JSONObject().put("id", id).also { prompts.put(it) }).put("name", name).put("text", text)
    }

    // MCP: entries are kept as given; tokens stay out of the published state.
    private fun saveMcp(request: JSONObject) {
        val name = request.optString("name")
        val url = request.optString("url")
        if (name.isBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return fail("An MCP server needs a name and an http(s) URL.")
        }
        val servers = list(obj("agent"), "servers")
        val id = request.optString("id").ifEmpty { UUID.randomUUID().toString() }
        val entry = find(servers, "id", id)
            ?: JSONObject().put("id", id).put("enabled", false).put("status", "").put("serverVersion", "").put("error", "").also { servers.put(it) }
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        entry.put("name", name).put("url", url).put("local", host == "localhost" || host.startsWith("127.") || host == "[::1]")
        // A blank token on edit keeps the saved one.
        val tokens = tokens()
        if (request.optString("token").isNotEmpty()) tokens.put(id, request.optString("token"))
        saveTokens(tokens)
        entry.put("hasToken", tokens.has(id))
    }

    // MCP servers are outside servers: the stand-in reports its entries plainly, without network.
    private fun refreshMcp(server: JSONObject) {
        server.put("status", if (server.optBoolean("enabled")) "enabled" else "disabled").put("serverVersion", "").put("error", "")
    }

    private fun tokens(): JSONObject = File(MaiEngine.dataDir, "mcp_tokens.json").let { if (it.exists()) JSONObject(it.readText()) else JSONObject() }

    private fun saveTokens(tokens: JSONObject) = File(MaiEngine.dataDir, "mcp_tokens.json").writeText(tokens.toString())

    // Skills are written as <dataDir>/skills/<name>/SKILL.md, the format the skill tools read.
    private fun saveSkill(request: JSONObject) {
        val name = request.optString("name")
        if (name.isBlank() || name.contains('/')) return fail("A skill needs a name without '/'.")
        val skills = list(obj("agent"), "skills")
        val directory = File(MaiEngine.dataDir, "skills/$name").apply { mkdirs() }
        File(directory, "SKILL.md").writeText(
            "---\nname: $name\ndescription: ${request.optString("description")}\n---\n${request.optString("body")}\n"
        )
        val entry = find(skills, "name", name)
            ?: JSONObject().put("name", name).put("enabled", true).put("installType", "manual").put("repository", "").also { skills.put(it) }
        entry.put("description", request.optString("description")).put("body", request.optString("body"))
            .put("toolName", "skill_" + name.lowercase().replace(Regex("[^a-z0-9]+"), "_"))
            .put("directory", directory.path)
    }

    // Reminders: {notificationsEnabled, reminders[{id, title, dueAt (s or null), alert, completed}]}.
    private fun reminder(action: String, request: JSONObject) {
        val title = request.optString("title").trim()
        if (request.has("title") && title.isEmpty()) return fail("A reminder needs a title.")
        reminders { document ->
            val items = document.getJSONArray("reminders")
            val entry = when (action) {
                "reminders_add" -> JSONObject().put("id", UUID.randomUUID().toString()).put("completed", false)
                    .put("dueAt", JSONObject.NULL).also { items.put(it) }
                "reminders_remove" -> {
                    remove(items, "id", request.optString("id"))
                    return@reminders
                }
                else -> find(items, "id", request.optString("id")) ?: return@reminders fail("No reminder ${request.optString("id")}.")
            }
            if (request.has("title")) entry.put("title", title)
            if (request.has("alert")) entry.put("alert", request.optString("alert"))
            if (request.has("due")) entry.put("dueAt", Instant.parse(request.getString("due")).epochSecond)
            if (request.optString("clear_due") == "true") entry.put("dueAt", JSONObject.NULL)
            if (request.has("completed")) entry.put("completed", request.optString("completed") == "true")
        }
    }

    private fun reminders(change: (JSONObject) -> Unit) {
        val file = File(MaiEngine.dataDir, "reminders.json")
        val document = if (file.exists()) JSONObject(file.readText()) else JSONObject().put("notificationsEnabled", true)
        if (!document.has("reminders")) document.put("reminders", JSONArray())
        change(document)
        // Deleted before it is written: Robolectric's FileObserver reports deletes, not
        // CLOSE_WRITE, and the app refreshes on either.
        file.delete()
        file.writeText(document.toString())
    }

    // Pebble: enabling listens, pairing shows the watch's code a moment later, approving pairs.
    private fun pebble(action: String, request: JSONObject) {
        val pebble = obj("pebble").put("error", "")
        when (action) {
            "pebbleEnable" -> {
                val enabled = request.optString("enabled") == "true"
                pebble.put("enabled", enabled).put("listening", enabled)
                if (!enabled) pebble.put("pairing", false).put("code", "")
            }
            "pebblePair" -> {
                if (!pebble.optBoolean("listening")) {
                    pebble.put("error", "Enable Pebble first.")
                    return
                }
                pebble.put("pairing", true).put("paired", false).put("code", "")
                MaiEngine.later(300) {
                    if (obj("pebble").optBoolean("pairing")) obj("pebble").put("code", "%06d".format(random.nextInt(1_000_000)))
                }
            }
            "pebbleApprove" -> {
                if (pebble.optString("code").isEmpty()) {
                    pebble.put("error", "No watch code to approve.")
                    return
                }
                pebble.put("paired", true).put("pairing", false).put("code", "")
            }
            "pebbleForget" -> pebble.put("paired", false)
            "pebblePrompt" -> {
                val prompts = list(pebble, "prompts")
                val id = request.optString("id")
                when {
                    request.optString("remove") == "true" -> remove(prompts, "id", id)
                    request.optString("name").isBlank() || request.optString("text").isBlank() ->
                        pebble.put("error", "A prompt needs a name and instructions.")
                    id.isNotEmpty() -> find(prompts, "id", id)?.put("name", request.optString("name"))?.put("text", request.optString("text"))
                    prompts.length() >= 8 -> pebble.put("error", "At most 8 favorite prompts fit on the watch.")
                    else -> prompts.put(JSONObject().put("id", UUID.randomUUID().toString())
                        .put("name", request.optString("name")).put("text", request.optString("text")))
                }
            }
        }
    }

    private fun fail(message: String) {
        state.put("error", message)
    }

    private fun obj(key: String): JSONObject = state.optJSONObject(key) ?: JSONObject().also { state.put(key, it) }

    private fun list(owner: JSONObject, key: String): JSONArray = owner.optJSONArray(key) ?: JSONArray().also { owner.put(key, it) }

    private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

    private fun find(array: JSONArray, key: String, value: String) = objects(array).firstOrNull { it.optString(key) == value }

    private fun remove(array: JSONArray, key: String, value: String): JSONObject? {
        val index = objects(array).indexOfFirst { it.optString(key) == value }
        return if (index < 0) null else array.remove(index) as JSONObject
    }
}
