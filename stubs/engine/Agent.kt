/*
 * Part of the engine stand-in (see MaiEngine.kt). Owned by the chat area.
 * Stands in for the native engine's local agent and the model's tool calling: its own tools really
 * work on the app's private workspace (<dataDir>/workspace) and on <dataDir>/reminders.json (the
 * format ReminderNotifications reads). With tools enabled, a message that asks for a tool ("list
 * files", "read file X", "write file X: text", "list reminders", "add reminder Y") proposes a call
 * that waits in agent.approvals; approveTool runs it, denyTool refuses it, and the reply reports
 * the result or the denial.
 */
package stubs.engine

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Agent : Area {
    private class Tool(val name: String, val group: String, val description: String, val asks: Regex, val run: (JSONObject) -> String)

    private val tools = listOf(
        Tool("list_files", "files", "List the files in the app's private workspace", Regex("\\blist (?:the )?files\\b", RegexOption.IGNORE_CASE)) { _ ->
            workspace().walkTopDown().filter { it.isFile }.map { it.relativeTo(workspace()).path }.sorted().joinToString("\n").ifEmpty { "(the workspace is empty)" }
        },
        Tool("read_file", "files", "Read a text file from the workspace", Regex("\\bread (?:the )?file\\s+(?<path>\\S+)", RegexOption.IGNORE_CASE)) { args ->
            file(args.getString("path")).takeIf { it.isFile }?.readText() ?: throw IllegalArgumentException("There is no file ${args.getString("path")} in the workspace")
        },
        Tool("write_file", "files", "Write a text file in the workspace", Regex("\\bwrite (?:the )?file\\s+(?<path>[^\\s:]+):?\\s+(?<text>.+)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))) { args ->
            val text = args.getString("text")
            file(args.getString("path")).apply { parentFile?.mkdirs() }.writeText(text)
            "Wrote ${text.length} characters to ${args.getString("path")}"
        },
        Tool("list_reminders", "reminders", "List the reminders", Regex("\\blist (?:my |the )?reminders\\b", RegexOption.IGNORE_CASE)) { _ ->
            reminders().getJSONArray("reminders").let { list ->
                (0 until list.length()).map { list.getJSONObject(it) }.joinToString("\n") { (if (it.optBoolean("completed")) "[x] " else "[ ] ") + it.optString("title") }
            }.ifEmpty { "(no reminders)" }
        },
        Tool("add_reminder", "reminders", "Add a reminder", Regex("\\badd (?:a )?reminder:?\\s+(?<title>.+)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))) { args ->
            check(agent().optBoolean("remindersWriteEnabled", true)) { "Reminder changes are turned off in Settings" }
            val document = reminders()
            document.getJSONArray("reminders").put(JSONObject().put("id", UUID.randomUUID().toString()).put("title", args.getString("title"))
                .put("dueAt", JSONObject.NULL).put("alert", "none").put("completed", false))
            // Replaced, not rewritten in place, so the app's file observer hears of it.
            File(MaiEngine.dataDir, "reminders.json").apply { delete() }.writeText(document.toString())
            "Added reminder “${args.getString("title")}”"
        }
    )
    private val groups = listOf(
        Triple("files", "Files", "Read and write files in the app's private workspace"),
        Triple("reminders", "Reminders", "Read and add reminders")
    )
    // Calls waiting for approval, by approval id.
    private val pending = mutableMapOf<String, Pair<Tool, JSONObject>>()

    override fun start() {
        val saved = agent().optJSONArray("groups")
        val off = (0 until (saved?.length() ?: 0)).map { saved!!.getJSONObject(it) }.filter { !it.optBoolean("enabled", true) }.map { it.optString("id") }
        agent().put("loading", false).put("approvals", JSONArray()).put("activity", JSONArray())
        publishCatalogue(off.toSet())
        pending.clear()
    }

    override fun handle(action: String, request: JSONObject): Boolean {
        val id = request.optString("id")
        when (action) {
            "toolsEnabled" -> agent().put("enabled", request.optString("enabled") == "true")
            "enableToolGroup", "disableToolGroup" -> publishCatalogue(disabled().let { off ->
                if (action == "enableToolGroup") off - request.optString("group") else off + request.optString("group")
            })
            "approveTool" -> pending.remove(id)?.let { (tool, args) ->
                dropApproval(id)
                val (result, failed) = try { tool.run(args) to false } catch (e: Exception) { (e.message ?: e.toString()) to true }
                log(tool.name, result, if (failed) "failed" else "done")
                LocalChat.stream(if (failed) "${tool.name} failed: $result" else "${tool.name} returned:\n$result")
            }
            "denyTool" -> pending.remove(id)?.let { (tool, _) ->
                dropApproval(id)
                log(tool.name, "Denied", "denied")
                LocalChat.stream("You denied ${tool.name}, so I did not run it.")
            }
            else -> return false
        }
        return true
    }

    /** Proposes a call when tools are on and the message asks for an enabled tool; true if it did. */
    fun propose(text: String): Boolean {
        if (!agent().optBoolean("enabled")) return false
        val off = disabled()
        val tool = tools.firstOrNull { it.group !in off && it.asks.containsMatchIn(text) } ?: return false
        val match = tool.asks.find(text)!!
        val args = JSONObject()
        listOf("path", "text", "title").forEach { name -> runCatching { match.groups[name]?.value }.getOrNull()?.let { args.put(name, it.trim()) } }
        val id = UUID.randomUUID().toString()
        pending[id] = tool to args
        agent().getJSONArray("approvals").put(JSONObject().put("id", id).put("name", tool.name).put("description", tool.description).put("arguments", args.toString()))
        return true
    }

    fun clearActivity() { agent().put("activity", JSONArray()) }

    private fun log(name: String, text: String, status: String) {
        agent().getJSONArray("activity").put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("text", text).put("state", status))
    }

    private fun dropApproval(id: String) {
        val list = agent().getJSONArray("approvals")
        agent().put("approvals", JSONArray((0 until list.length()).map { list.getJSONObject(it) }.filter { it.optString("id") != id }))
    }

    private fun disabled(): Set<String> {
        val list = agent().optJSONArray("groups") ?: return emptySet()
        return (0 until list.length()).map { list.getJSONObject(it) }.filter { !it.optBoolean("enabled") }.map { it.optString("id") }.toSet()
    }

    private fun publishCatalogue(off: Set<String>) {
        agent().put("tools", JSONArray(tools.map { JSONObject().put("name", it.name).put("description", it.description).put("enabled", it.group !in off) }))
        agent().put("groups", JSONArray(groups.map { (id, name, description) ->
            JSONObject().put("id", id).put("name", name).put("description", description).put("enabled", id !in off)
                .put("tools", JSONArray(tools.filter { it.group == id }.map { it.name }))
        }))
    }

    private fun agent() = MaiEngine.state.optJSONObject("agent") ?: JSONObject().also { MaiEngine.state.put("agent", it) }

    private fun workspace() = File(MaiEngine.dataDir, "workspace").apply { mkdirs() }

    // Paths stay inside the workspace.
    private fun file(path: String): File {
        val root = workspace().canonicalFile
        return File(root, path).canonicalFile.also { require(it.path.startsWith(root.path + File.separator)) { "$path is outside the workspace" } }
    }

    private fun reminders(): JSONObject {
        val saved = File(MaiEngine.dataDir, "reminders.json")
        return if (saved.exists()) JSONObject(saved.readText()) else JSONObject().put("notificationsEnabled", false).put("reminders", JSONArray())
    }
}
