/*
 * Part of the engine stand-in (see MaiEngine.kt). Owned by the terminal area.
 * Stands in for the shells a connected host runs for the app's terminal: each is a real /bin/sh
 * on this machine, in the host folder asked for (under the host root, system property
 * pmai.host.root, default <dataDir>/host). Commands go in one at a time (shellInput with an
 * entry id); a marker line after each tells where its output ends and how it exited. The
 * top-level "shells" array lists them for TerminalSessions.receive, and the remote "terminal…"
 * keys sum up the selected host's shells.
 */
package stubs.engine

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Shells : Area {
    private class Shell(val info: JSONObject, val process: Process?) {
        var entry = ""
        var command = ""
        val output = StringBuilder()
        var running = false
        var failed = false
        var scheduled = false
        val entries = mutableListOf<JSONObject>()
    }

    private val shells = LinkedHashMap<String, Shell>()
    private const val MARKER = '\u001e'
    private const val OUTPUT_LIMIT = 128_000

    override fun start() {
        // The processes of an earlier start are gone with it (or were a test's): start empty.
        shells.values.forEach { it.process?.destroy() }
        shells.clear()
        publishShells()
    }

    override fun handle(action: String, request: JSONObject): Boolean {
        when (action) {
            "shellOpen" -> open(request)
            "shellInput" -> input(request)
            "shellClose" -> shells.remove(request.optString("id"))?.process?.destroy()
            else -> return false
        }
        publishShells()
        return true
    }

    private fun open(request: JSONObject) {
        val id = request.optString("id")
        shells.remove(id)?.process?.destroy()
        val remote = MaiEngine.state.optJSONObject("remote") ?: JSONObject()
        val hostID = request.optString("hostID", remote.optString("selectedHostID"))
        val cwd = request.optString("cwd", remote.optString("selectedFolder"))
        val host = (0 until (remote.optJSONArray("hosts")?.length() ?: 0))
            .map { remote.getJSONArray("hosts").getJSONObject(it) }
            .firstOrNull { it.optString("id") == hostID }
        val info = JSONObject().put("id", id).put("hostID", hostID).put("name", host?.optString("name") ?: hostID)
            .put("endpoint", host?.optString("address").orEmpty()).put("cwd", cwd)
        val root = File(System.getProperty("pmai.host.root") ?: File(MaiEngine.dataDir, "host").path)
        val folder = if (cwd.isEmpty()) root else File(cwd).let { if (it.isAbsolute) it else File(root, cwd) }
        val problem = when {
            host == null -> "Unknown host"
            !host.optBoolean("connected") -> "${host.optString("name")} is not connected."
            !folder.isDirectory && !(cwd.isEmpty() && folder.mkdirs()) -> "No such folder on the host: $cwd"
            else -> ""
        }
        if (problem.isNotEmpty()) {
            // Listed with its error, so the app can show it; there is no process behind it.
            shells[id] = Shell(info.put("open", false).put("status", "Disconnected").put("error", problem), null)
            return
        }
        val process = ProcessBuilder("/bin/sh").directory(folder).redirectErrorStream(true).start()
        val shell = Shell(info.put("open", true).put("status", "Connected").put("error", ""), process)
        shells[id] = shell
        Thread({ read(id, shell, process) }, "shell-$id").apply { isDaemon = true }.start()
    }

    private fun input(request: JSONObject) {
        val shell = shells[request.optString("id")] ?: return
        val stdin = shell.process?.takeIf { it.isAlive }?.outputStream ?: return
        try {
            val entry = request.optString("entry")
            if (entry.isEmpty()) {
                // Typed while a command runs: it goes to that command as is.
                stdin.write(request.optString("text").toByteArray())
            } else {
                shell.entry = entry
                shell.command = request.optString("command")
                shell.output.setLength(0)
                shell.running = true
                shell.failed = false
                // Braced, so the shell has read the marker line before the command can read input.
                stdin.write("{ ${shell.command}\n}; printf '\\036%s\\n' \$?\n".toByteArray())
            }
            stdin.flush()
        } catch (_: java.io.IOException) {
            // The shell is gone; its reader reports that.
        }
    }

    // Runs on the shell's own thread; state changes go through MaiEngine.later.
    private fun read(id: String, shell: Shell, process: Process) {
        val reader = process.inputStream.bufferedReader()
        while (true) {
            // Closing the shell ends its stream, or breaks it mid-read.
            val line = try { reader.readLine() } catch (_: java.io.IOException) { null } ?: break
            synchronized(MaiEngine) {
                val marker = line.indexOf(MARKER)
                shell.output.append(if (marker < 0) line + "\n" else line.substring(0, marker))
                if (shell.output.length > OUTPUT_LIMIT) shell.output.delete(0, shell.output.length - OUTPUT_LIMIT)
                if (marker >= 0) {
                    shell.running = false
                    shell.failed = line.substring(marker + 1).trim() != "0"
                    shell.entries.add(JSONObject().put("id", shell.entry).put("command", shell.command)
                        .put("output", shell.output.toString()).put("isError", shell.failed).put("isComplete", true))
                    while (shell.entries.size > 50) shell.entries.removeAt(0)
                }
                // One publish for a burst of lines.
                if (!shell.scheduled) {
                    shell.scheduled = true
                    MaiEngine.later(30) { shell.scheduled = false; publishShells() }
                }
            }
        }
        val code = process.waitFor()
        MaiEngine.later(0) {
            if (shells[id] !== shell) return@later
            shell.running = false
            shell.info.put("open", false).put("status", "Closed").put("error", "The shell ended (exit code $code).")
            publishShells()
        }
    }

    private fun publishShells() {
        val list = JSONArray()
        shells.values.forEach { shell ->
            list.put(JSONObject(shell.info.toString()).put("result", result(shell)))
        }
        MaiEngine.state.put("shells", list)
        // The remote "terminal…" keys follow the newest shell of the selected host.
        val remote = MaiEngine.state.optJSONObject("remote") ?: return
        val shell = shells.values.lastOrNull { it.info.optString("hostID") == remote.optString("selectedHostID") }
        remote.put("terminalRunning", shell?.running == true)
            .put("terminalHistory", JSONArray(shell?.entries.orEmpty().map { it.getString("command") }))
            .put("terminalEntries", JSONArray(shell?.entries.orEmpty()))
            .put("terminal", if (shell == null) JSONObject() else result(shell))
    }

    private fun result(shell: Shell) = JSONObject().put("id", shell.entry).put("output", shell.output.toString())
        .put("running", shell.running).put("isError", shell.failed)
}
