/*
 * Part of the engine stand-in (see MaiEngine.kt). Owned by the remote area.
 * Stands in for remote agent hosts (pmai on a computer, reached over the Forwiroh network), which are
 * not here. Pairing a pmai-acp://connect/ link adds a host; every host's files are one real folder on
 * this machine (system property pmai.host.root, default <dataDir>/host) and its folders are that
 * folder's subfolders. Its agent answers from the message, asks permission (remote.permission) before
 * it runs a command with /bin/sh in the session's folder, and puts the real output in its reply.
 * Sessions and host options are kept in <dataDir>/hosts.json; the hosts list in state.json.
 */
package stubs.engine

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object Remote : Area {
    private const val PREFIX = "pmai-acp://connect/"
    private const val PAGE = 50
    private const val SECRET = "core.model.image_model.api_key"
    private var store = JSONObject()
    private var pending: JSONObject? = null
    // Bumped by stopGeneration, so a reply on its way is dropped.
    private var replies = 0
    private var shown = PAGE

    private val remote get() = MaiEngine.state.optJSONObject("remote") ?: JSONObject().also { MaiEngine.state.put("remote", it) }
    private val hosts get() = remote.optJSONArray("hosts") ?: JSONArray().also { remote.put("hosts", it) }
    private val hostID get() = remote.optString("selectedHostID")
    private val root get() = File(System.getProperty("pmai.host.root") ?: File(MaiEngine.dataDir, "host").path).apply { mkdirs() }.canonicalFile
    private val storeFile get() = File(MaiEngine.dataDir, "hosts.json")

    override fun start() {
        store = if (storeFile.exists()) JSONObject(storeFile.readText()) else JSONObject()
        pending = null
        shown = PAGE
        // The default host folder gets one project folder, so a fresh start has somewhere to work.
        if (System.getProperty("pmai.host.root") == null && root.listFiles { f -> f.isDirectory }.isNullOrEmpty()) File(root, "project").mkdirs()
        remote.put("busy", false).remove("permission")
        closeWorkspace()
        if (hostID.isNotEmpty() && host(hostID) != null) connect(hostID) else remote.put("connected", false)
    }

    override fun handle(action: String, request: JSONObject): Boolean {
        val id = request.optString("id")
        when (action) {
            "pair" -> pair(request.optString("link").trim(), request.optString("name").trim())
            "host" -> if (id.isEmpty()) local() else if (host(id) == null) fail("No such host") else connect(id)
            "disconnect" -> disconnect()
            "renameHost" -> rename(id, request.optString("name").trim())
            "removeHost" -> removeHost(id)
            "remoteFolder" -> folder(request.optString("cwd"))
            "remoteNewSession" -> newSession()
            "remoteSession" -> openSession(id)
            "remoteSend" -> online { send(request.optString("text"), request.optString("attachments", "[]")) }
            "remotePermission" -> answer(request.optString("option"))
            "stopGeneration" -> { replies++; remote.put("busy", false).put("status", "Stopped") }
            "remoteRetry" -> rewind(id) { list, i -> cut(list, i + 1); respond(list.getJSONObject(i).getString("text")) }
            "remoteRestart" -> rewind(id) { list, i -> val user = list.getJSONObject(i); cut(list, 0); list.put(user); respond(user.getString("text")) }
            "remoteEdit" -> rewind(id) { list, i -> cut(list, i); send(request.optString("text"), "[]") }
            "remoteDelete" -> rewind(id) { list, i -> cut(list, i) }
            "remoteSettingText", "remoteSettingValue" -> online { setting(id, request.optString("value"), action == "remoteSettingText") }
            "workspaceOpen" -> online { openWorkspace() }
            "workspaceClose" -> closeWorkspace()
            "browse" -> files { browse(request.optString("path")) }
            "filesUp" -> files { if (remote.optString("browserPath") != remote.optString("browserRoot")) browse("..") }
            "filesHidden" -> files { remote.put("showHidden", request.optString("enabled") == "true"); browse(".") }
            "filesMore" -> files { shown += PAGE; list() }
            "filesOpen" -> files { browse(request.optString("path")) }
            "fileOpen" -> files { openFile(request.optString("path"), request.optString("preview") == "true") }
            "fileSave" -> files { saveFile(request.optString("text")) }
            "fileRename" -> files { renameFile(request.optString("path"), request.optString("name")) }
            "fileDelete" -> files { deleteFile(request.optString("path")) }
            "fileMkdir" -> files { File(current(), checkName(request.optString("name"))).let { if (!it.mkdir()) error("${it.name} already exists") }; list() }
            "fileUpload" -> files { upload(File(request.optString("path")), request.optString("name")) }
            "consumeDownload" -> { dropCopy("downloadPath"); remote.put("downloadPath", "") }
            else -> return false
        }
        storeFile.writeText(store.toString())
        return true
    }

    // Hosts

    private fun host(id: String) = (0 until hosts.length()).map { hosts.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    private fun fail(message: String) { remote.put("error", message) }

    private fun pair(link: String, name: String) {
        if (!link.startsWith(PREFIX)) return fail("Not a pmai connection link: it must start with $PREFIX")
        val address = link.removePrefix(PREFIX).substringBefore('?').substringBefore('#').trimEnd('/')
        if (address.isEmpty()) return fail("The link names no host")
        val known = (0 until hosts.length()).map { hosts.getJSONObject(it) }.firstOrNull { it.getString("address") == address }
        val entry = known ?: JSONObject().put("id", "host-" + UUID.randomUUID().toString().take(8))
            .put("address", address).put("pinned", false).put("connected", false).also { hosts.put(it) }
        entry.put("name", name.ifEmpty { known?.getString("name") ?: address.substringBefore('/').substringBefore(':') })
        connect(entry.getString("id"))
    }

    private fun connect(id: String) {
        val same = id == hostID
        for (i in 0 until hosts.length()) hosts.getJSONObject(i).let { it.put("connected", it.getString("id") == id) }
        remote.put("selectedHostID", id).put("connected", true).put("error", "").put("canRewind", true)
            .put("status", "Connected to ${host(id)!!.getString("name")}")
        if (!same) remote.put("selectedFolder", "").put("conversationID", "")
        publishHost()
    }

    private fun local() {
        disconnect()
        remote.put("selectedHostID", "").put("selectedFolder", "").put("conversationID", "").put("status", "").put("error", "")
        publishHost()
    }

    private fun disconnect() {
        for (i in 0 until hosts.length()) hosts.getJSONObject(i).put("connected", false)
        pending = null
        remote.put("connected", false).put("busy", false).put("status", "Disconnected").remove("permission")
    }

    private fun rename(id: String, name: String) {
        val entry = host(id) ?: return fail("No such host")
        if (name.isEmpty()) return fail("A host needs a name")
        entry.put("name", name)
    }

    private fun removeHost(id: String) {
        if (id == hostID) local()
        for (i in hosts.length() - 1 downTo 0) if (hosts.getJSONObject(i).getString("id") == id) hosts.remove(i)
        store.remove(id)
    }

    private fun data(): JSONObject = store.optJSONObject(hostID) ?: JSONObject().put("sessions", JSONArray()).put("options", JSONObject()).put("secrets", JSONObject()).also { store.put(hostID, it) }

    private fun sessions() = data().getJSONArray("sessions")

    private fun session() = (0 until sessions().length()).map { sessions().getJSONObject(it) }.firstOrNull { it.getString("id") == remote.optString("conversationID") }

    /** Writes the selected host's folders, sessions, messages and options into the published state. */
    private fun publishHost() {
        val on = hostID.isNotEmpty()
        val folders = JSONArray()
        if (on) root.listFiles { f -> f.isDirectory && !f.isHidden }?.sortedBy { it.name.lowercase() }?.forEach { folders.put(JSONObject().put("cwd", it.path).put("name", it.name)) }
        val summaries = JSONArray()
        if (on) (0 until sessions().length()).map { sessions().getJSONObject(it) }.sortedByDescending { it.getDouble("updatedAt") }.forEach {
            summaries.put(JSONObject().put("id", it.getString("id")).put("title", it.getString("title")).put("cwd", it.getString("cwd")).put("updatedAt", it.getDouble("updatedAt")))
        }
        val options = JSONArray()
        if (on) for (option in defaults()) {
            val id = option.getString("id")
            // Secrets are never sent back to the app, only whether one is saved.
            options.put(JSONObject(option.toString()).put("value", if (id == SECRET) "" else data().getJSONObject("options").optString(id, option.getString("value"))))
        }
        remote.put("folders", folders).put("sessions", summaries).put("options", options)
            .put("messages", if (on) JSONArray(session()?.getJSONArray("messages")?.toString() ?: "[]") else JSONArray())
            .put("toolsetOverride", on && option("core.toolset").let { it.isNotEmpty() && it != "default" })
            .put("imageApiKeySaved", on && data().getJSONObject("secrets").optString(SECRET).isNotEmpty())
    }

    private fun online(block: () -> Unit) {
        if (hostID.isEmpty() || !remote.optBoolean("connected")) return fail("Not connected to a host")
        remote.put("error", "")
        block()
        publishHost()
    }

    // Folders and sessions

    private fun folder(cwd: String) = online {
        if (File(cwd).canonicalFile.parentFile != root || !File(cwd).isDirectory) return@online fail("No such folder on this host: $cwd")
        if (session()?.getString("cwd") != cwd) remote.put("conversationID", "")
        remote.put("selectedFolder", cwd)
    }

    private fun newSession() = online {
        val cwd = remote.optString("selectedFolder")
        if (cwd.isEmpty()) return@online fail("Choose a folder first")
        val id = "s-" + UUID.randomUUID().toString().take(8)
        sessions().put(JSONObject().put("id", id).put("title", "New session").put("cwd", cwd).put("updatedAt", now()).put("messages", JSONArray()))
        remote.put("conversationID", id)
    }

    private fun openSession(id: String) = online {
        val found = (0 until sessions().length()).map { sessions().getJSONObject(it) }.firstOrNull { it.getString("id") == id } ?: return@online fail("No such session")
        remote.put("conversationID", id).put("selectedFolder", found.getString("cwd"))
    }

    private fun now() = System.currentTimeMillis() / 1000.0

    private fun option(id: String) = data().getJSONObject("options").optString(id, defaults().first { it.getString("id") == id }.getString("value"))

    private fun defaults() = listOf(
        JSONObject().put("id", "core.model").put("label", "Model").put("description", "The model the host agent answers with.").put("kind", "string").put("value", "host-agent"),
        JSONObject().put("id", "core.max_output_tokens").put("label", "Max output tokens").put("description", "").put("kind", "number").put("value", "4096"),
        JSONObject().put("id", "core.tools.shell").put("label", "Shell commands").put("description", "true lets the agent ask to run commands; false turns them off.").put("kind", "boolean").put("value", "true"),
        JSONObject().put("id", "core.toolset").put("label", "Toolset").put("description", "\"default\" keeps the model's own tools; another name overrides them.").put("kind", "string").put("value", "default"),
        JSONObject().put("id", SECRET).put("label", "Image model API key").put("description", "").put("kind", "string").put("value", ""),
    )

    private fun setting(id: String, value: String, text: Boolean) {
        val option = defaults().firstOrNull { it.getString("id") == id } ?: return fail("No such option: $id")
        val label = option.getString("label")
        when {
            id == SECRET -> if (value.isNotBlank()) data().getJSONObject("secrets").put(id, value.trim())
            option.getString("kind") == "number" && value.trim().toDoubleOrNull() == null -> fail("$label must be a number")
            option.getString("kind") == "boolean" && value.trim() !in listOf("true", "false") -> fail("$label must be true or false")
            text != (option.getString("kind") in listOf("number", "string")) -> fail("$label cannot be set this way")
            else -> data().getJSONObject("options").put(id, value.trim())
        }
    }

    // Conversation

    private fun messages() = session()?.getJSONArray("messages")

    private fun message(role: String, text: String, attachments: JSONArray = JSONArray()): JSONObject {
        val id = "m-" + UUID.randomUUID().toString().take(8)
        return JSONObject().put("id", id).put("role", role).put("text", text).put("status", "").put("remoteID", id).put("attachments", attachments)
    }

    private fun send(text: String, attachments: String) {
        val list = messages() ?: return fail("Open a session first")
        if (remote.optBoolean("busy")) return fail("The host agent is still working")
        if (text.isBlank() && attachments == "[]") return fail("Nothing to send")
        val files = JSONArray(attachments)
        list.put(message("user", text, files))
        session()!!.let { if (it.getString("title") == "New session") it.put("title", text.trim().lines().first().take(40)) }
        respond(text, (0 until files.length()).map { files.getJSONObject(it).getString("name") })
    }

    /** The agent's turn: a command ("$ cmd" or "run cmd") waits for permission, anything else gets a reply. */
    private fun respond(text: String, attachments: List<String> = emptyList()) {
        val session = session()!!.put("updatedAt", now())
        val command = Regex("""^\s*(?:\$|run)\s+(.+)""").find(text.lines().first())?.groupValues?.get(1)?.trim()
        if (command != null && option("core.tools.shell") == "true") {
            val id = "p-" + UUID.randomUUID().toString().take(8)
            pending = JSONObject().put("session", session.getString("id")).put("command", command).put("cwd", session.getString("cwd"))
            remote.put("busy", true).put("status", "Waiting for permission").put("permission", JSONObject().put("id", id)
                .put("title", "Run a command in ${File(session.getString("cwd")).name}?").put("command", command)
                .put("options", JSONArray().put(JSONObject().put("id", "allow_once").put("name", "Allow once").put("kind", "allow_once"))
                    .put(JSONObject().put("id", "reject_once").put("name", "Deny").put("kind", "reject_once"))))
            return
        }
        // Worded like the local agent's reply, naming the host's model, the host and the folder.
        val words = text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
        val files = attachments.joinToString(", ")
        val reply = if (command != null) "Shell commands are off on this host, so I did not run `$command`."
            else "You wrote “${text.trim()}”: $words ${if (words == 1) "word" else "words"}" +
                (if (attachments.isEmpty()) "" else " and ${attachments.size} ${if (attachments.size == 1) "attachment" else "attachments"} ($files)") +
                ". — ${option("core.model")} on ${host(hostID)!!.getString("name")}, in ${File(session.getString("cwd")).name}"
        // The reply lands a moment later, as a real host's would, while the app shows busy.
        remote.put("busy", true).put("status", "Thinking")
        val host = hostID
        val run = ++replies
        MaiEngine.later(150) {
            if (run != replies) return@later
            if (hostID == host) session.getJSONArray("messages").put(message("assistant", reply))
            remote.put("busy", false).put("status", "Connected")
            storeFile.writeText(store.toString())
            publishHost()
        }
    }

    private fun answer(option: String) = online {
        val run = pending ?: return@online fail("No permission request is waiting")
        pending = null
        remote.remove("permission")
        remote.put("busy", false).put("status", "Connected")
        val session = (0 until sessions().length()).map { sessions().getJSONObject(it) }.firstOrNull { it.getString("id") == run.getString("session") } ?: return@online
        val command = run.getString("command")
        val reply = if (option != "allow_once") "Permission denied, so I did not run `$command`." else {
            val out = File.createTempFile("host-run", ".txt")
            try {
                val process = ProcessBuilder("/bin/sh", "-c", command).directory(File(run.getString("cwd")))
                    .redirectErrorStream(true).redirectOutput(out).start()
                val done = process.waitFor(20, TimeUnit.SECONDS)
                if (!done) process.destroyForcibly()
                val output = out.readText().take(64_000).trimEnd()
                "Ran `$command` in ${File(run.getString("cwd")).name} " + (if (done) "(exit ${process.exitValue()})" else "(stopped after 20 s)") + ":\n$output"
            } finally { out.delete() }
        }
        session.getJSONArray("messages").put(message("assistant", reply))
        session.put("updatedAt", now())
    }

    /** Finds a message of the open session by id or remoteID and hands the list and its index to block. */
    private fun rewind(id: String, block: (JSONArray, Int) -> Unit) = online {
        val list = messages() ?: return@online fail("Open a session first")
        if (remote.optBoolean("busy")) return@online fail("The host agent is still working")
        val index = (0 until list.length()).firstOrNull { list.getJSONObject(it).let { m -> m.getString("id") == id || m.getString("remoteID") == id } }
            ?: return@online fail("This message is not on the host")
        block(list, index)
    }

    private fun cut(list: JSONArray, from: Int) { while (list.length() > from) list.remove(list.length() - 1) }

    // Files

    private fun files(block: () -> Unit) {
        if (hostID.isEmpty() || !remote.optBoolean("connected")) { remote.put("workspaceError", "Not connected to a host"); return }
        remote.put("workspaceError", "")
        try { block() } catch (e: Exception) { remote.put("workspaceError", e.message ?: e.toString()) }
    }

    private fun openWorkspace() {
        val cwd = remote.optString("selectedFolder").ifEmpty { root.path }
        shown = PAGE
        remote.put("browserRoot", cwd).put("browserPath", cwd).put("writeEnabled", true).put("workspaceBusy", false).put("workspaceError", "")
    }

    private fun closeWorkspace() {
        dropCopy("filePath")
        remote.put("files", JSONArray()).put("browserPath", ".").put("browserRoot", "").put("hasMoreFiles", false)
            .put("filePath", "").put("previewPath", "").put("workspaceError", "").put("workspaceBusy", false).remove("previewText")
    }

    private fun current() = File(remote.optString("browserPath").takeIf { it.startsWith("/") } ?: remote.optString("browserRoot").ifEmpty { root.path })

    /** Resolves a path against the current folder; it must stay inside the host's folder. */
    private fun resolve(path: String): File {
        val file = File(path).let { if (it.isAbsolute) it else File(current(), path) }.canonicalFile
        if (file != root && !file.path.startsWith(root.path + File.separator)) error("Outside the host's folder: $path")
        if (!file.exists()) error("No such file or folder: $path")
        return file
    }

    private fun checkName(name: String): String {
        if (name.isBlank() || '/' in name || '\\' in name || name == "." || name == "..") error("Not a valid name: $name")
        return name
    }

    private fun browse(path: String) {
        val dir = resolve(path)
        if (!dir.isDirectory) error("Not a folder: $path")
        shown = PAGE
        remote.put("browserPath", dir.path)
        list()
    }

    private fun list() {
        val all = current().listFiles().orEmpty().filter { remote.optBoolean("showHidden") || !it.name.startsWith(".") }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val files = JSONArray()
        all.take(shown).forEach { files.put(JSONObject().put("path", it.path).put("name", it.name).put("directory", it.isDirectory).put("size", if (it.isDirectory) 0 else it.length())) }
        remote.put("files", files).put("hasMoreFiles", all.size > shown)
    }

    private fun openFile(path: String, preview: Boolean) {
        val file = resolve(path)
        if (file.isDirectory) return browse(path)
        // The app reads the host's file from a local copy, as it would after a download.
        dropCopy("filePath")
        val copy = File(MaiEngine.dataDir, "downloads/" + UUID.randomUUID() + "/" + file.name).apply { parentFile.mkdirs() }
        file.copyTo(copy)
        if (preview && file.name.endsWith(".xdc", true)) { remote.put("downloadPath", copy.path).put("filePath", ""); return }
        remote.put("filePath", copy.path).put("previewPath", file.path)
        val text = text(file)
        if (text == null) remote.remove("previewText") else remote.put("previewText", text)
    }

    /** Removes the local copy named by the remote key, with its folder. */
    private fun dropCopy(key: String) {
        remote.optString(key).takeIf { it.isNotEmpty() }?.let { File(it).parentFile?.deleteRecursively() }
    }

    /** The file as text, or null when it is binary (a NUL byte, or not UTF-8) or over 1 MB. */
    private fun text(file: File): String? {
        if (file.length() > 1_000_000) return null
        val bytes = file.readBytes()
        if (bytes.contains(0)) return null
        return try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: java.nio.charset.CharacterCodingException) { null }
    }

    private fun saveFile(text: String) {
        val file = resolve(remote.optString("previewPath").ifEmpty { error("No file is open") })
        file.writeText(text)
        File(remote.optString("filePath")).takeIf { it.exists() }?.writeText(text)
        remote.put("previewText", text)
        list()
    }

    private fun renameFile(path: String, name: String) {
        val file = resolve(path)
        val target = File(file.parentFile, checkName(name))
        if (target.exists()) error("$name already exists")
        if (!file.renameTo(target)) error("Could not rename ${file.name}")
        list()
    }

    private fun deleteFile(path: String) {
        val file = resolve(path)
        if (file == root || file.path == remote.optString("browserRoot")) error("Cannot delete the folder being browsed")
        if (!file.deleteRecursively()) error("Could not delete ${file.name}")
        list()
    }

    private fun upload(source: File, name: String) {
        val target = File(current(), checkName(name))
        if (!source.isFile) error("Nothing to upload at ${source.path}")
        if (target.exists()) error("$name already exists")
        source.copyTo(target)
        // The staged copy was for this upload only.
        source.delete()
        list()
    }
}
