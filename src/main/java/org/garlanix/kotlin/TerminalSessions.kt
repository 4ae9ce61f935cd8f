package org.garlanix.kotlin

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.talrelix.terminal.TerminalEmulator

/**
 * The terminal tabs. A tab on a host runs its shell there through the engine (shellOpen,
 * shellInput, shellClose; the engine lists them in "shells"); a tab on this device runs it in
 * Termux, connected back over loopback. Commands go one line at a time, and each one becomes a
 * TerminalBuffer entry, saved per location so that history outlives the app.
 */
class TerminalSessions(
    private val application: Application,
    send: (String, Array<out Pair<String, String>>) -> Unit,
) {
    private val engine = send
    private val main = Handler(Looper.getMainLooper())
    // Socket writes are network I/O, which Android refuses on the main thread.
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "terminal-writer").apply { isDaemon = true } }
    private val directory = application.filesDir.resolve("terminal")
    private var restored = false
    // Where the last open() pointed, so "+" can start there again once every tab is closed.
    private var last = LOCAL

    var tabs by mutableStateOf(emptyList<ShellSession>())
        private set
    var selected by mutableStateOf("")
        private set
    /** Whether the terminal screen is up. */
    var shown by mutableStateOf(false)
        private set
    var storageError by mutableStateOf("")
        private set

    /** Opens the selected host's folder, or this device when no host is selected. */
    fun open(state: AppState) {
        val host = state.remote.hosts.firstOrNull { it.id == state.remote.hostID }
        last = if (!state.isRemote) LOCAL else TerminalLocation(
            state.remote.hostID, host?.name ?: "Remote", host?.address.orEmpty(), state.remote.folder,
        )
        // The history file names a location by host, endpoint and folder, so that is what matches.
        val tab = tabs.firstOrNull { it.location.file(directory) == last.file(directory) }
        if (tab == null) add(last) else {
            select(tab.id)
            if (!tab.canInput) tab.reconnect()
        }
        shown = true
    }

    fun create() {
        add(tabs.firstOrNull { it.id == selected }?.location ?: last)
        shown = true
    }

    fun newSession() = create()

    fun select(id: String) {
        selected = id
    }

    fun dismiss() {
        shown = false
    }

    /** The "Terminals" button leaves the terminal for the app's own screens, as dismiss does. */
    fun dismissMenu() = dismiss()

    fun end(id: String) {
        val tab = tabs.firstOrNull { it.id == id } ?: return
        tab.close()
        save(tab)
        val index = tabs.indexOf(tab)
        tabs = tabs - tab
        if (selected == id) selected = tabs.getOrNull(index.coerceAtMost(tabs.lastIndex))?.id.orEmpty()
    }

    private fun add(location: TerminalLocation) {
        val tab = ShellSession(UUID.randomUUID().toString(), location, load(location))
        tabs = tabs + tab
        selected = tab.id
        tab.reconnect()
    }

    private fun load(location: TerminalLocation): TerminalBuffer = try {
        TerminalBuffer.load(location.file(directory))
    } catch (error: Exception) {
        storageError = "Could not read terminal history: ${error.message}"
        TerminalBuffer()
    }

    private fun save(tab: ShellSession) {
        try {
            tab.buffer.save(tab.location.file(directory))
        } catch (error: Exception) {
            storageError = "Could not save terminal history: ${error.message}"
        }
    }

    /** Saves every tab's history and the list of tabs (on onStop). */
    fun persist() {
        storageError = ""
        tabs.forEach(::save)
        try {
            val list = JSONArray(tabs.map {
                JSONObject().put("id", it.id).put("hostID", it.location.hostID).put("name", it.location.name)
                    .put("endpoint", it.location.endpoint).put("cwd", it.location.cwd)
            })
            AtomicFile(directory.resolve(TABS)).writeBytes(JSONObject().put("selected", selected).put("tabs", list).toString().toByteArray())
        } catch (error: Exception) {
            storageError = "Could not save terminal history: ${error.message}"
        }
    }

    /**
     * Brings back the tabs saved by persist, once: it runs on the first state update, when the
     * engine is ready to take their shells.
     */
    fun restore() {
        if (restored) return
        restored = true
        val file = AtomicFile(directory.resolve(TABS))
        if (!file.baseFile.exists()) return
        try {
            val saved = JSONObject(String(file.readFully()))
            tabs = saved.getJSONArray("tabs").objects().map {
                val location = TerminalLocation(it.getString("hostID"), it.getString("name"), it.getString("endpoint"), it.getString("cwd"))
                ShellSession(it.getString("id"), location, load(location))
            }
            selected = saved.optString("selected")
            tabs.lastOrNull()?.let { last = it.location }
        } catch (error: Exception) {
            storageError = "Could not read terminal history: ${error.message}"
        }
        tabs.forEach { it.reconnect() }
    }

    /** The engine's list of shells on hosts, after every state update. */
    fun receive(shells: JSONArray?) {
        val listed = shells.objects().associateBy { it.optString("id") }
        tabs.filter { it.location.hostID.isNotEmpty() }.forEach { it.update(listed[it.id]) }
    }

    /** Termux ran a session's shell to its end; error holds what Termux or the shell reported. */
    fun termuxResult(service: String, error: String) {
        tabs.firstOrNull { it.id == service }?.finished(error)
    }

    inner class ShellSession(val id: String, val location: TerminalLocation, saved: TerminalBuffer) {
        var buffer by mutableStateOf(saved)
            private set
        var error by mutableStateOf("")
            private set
        var applicationGestures by mutableStateOf(false)
            private set
        private var connected by mutableStateOf(false)
        private var link by mutableStateOf("Disconnected")
        val modifiers = TerminalModifiers()
        val emulator = TerminalEmulator(::input)
        private val modes = TerminalModes()
        private val cursor = TerminalHistoryCursor()
        // The command line being typed; it lives here because the session takes whole lines.
        private var line = ""
        // Host shells: whether the engine has listed this shell since it was opened.
        private var listed = false
        // Termux shells: the loopback listener while Termux connects, then the connection.
        private var listener: ServerSocket? = null
        private var socket: Socket? = null
        private val incoming = StringBuilder()

        val canInput: Boolean get() = connected && error.isEmpty()

        /** While a command runs it gets the keys itself; otherwise they edit the command line. */
        val interactive: Boolean get() = buffer.running

        val status: String
            get() = when {
                !connected -> link
                buffer.running -> "Running ${buffer.entries.last().command}"
                buffer.entries.lastOrNull()?.isError == true -> "Last command failed"
                else -> "Connected"
            }

        init {
            render()
        }

        fun reconnect() {
            close()
            error = ""
            if (buffer.running) buffer = buffer.interrupted()
            render()
            if (location.hostID.isNotEmpty()) {
                link = "Connecting…"
                engine("shellOpen", arrayOf("id" to id, "hostID" to location.hostID, "cwd" to location.cwd))
                return
            }
            when {
                !TermuxShell.installed(application) -> fail("Termux is not installed. Install Termux to run a terminal on this device.")
                !TermuxShell.permitted(application) -> fail("PocketMai may not run commands in Termux yet.")
                else -> startTermux()
            }
        }

        fun clear() {
            // A running command keeps its entry, so its output still has somewhere to go.
            buffer = buffer.copy(entries = buffer.entries.filter { it.running })
            render()
        }

        fun end() = this@TerminalSessions.end(id)

        fun send(command: String) {
            if (!canInput || buffer.running || command.isBlank()) return
            val entry = UUID.randomUUID().toString()
            line = ""
            cursor.reset()
            buffer = buffer.append(entry, command)
            render()
            if (location.hostID.isNotEmpty()) {
                engine("shellInput", arrayOf("id" to id, "entry" to entry, "command" to command))
            } else {
                // The marker line after the command tells where its output ends and how it exited.
                // The braces make the shell read both before it runs either, so a command that
                // reads its input gets what is typed, not the marker.
                write("{ $command\n}; printf '\\036%s %s\\n' $entry \$?\n")
            }
        }

        fun runSaved(saved: String) = send(saved)

        fun edit(saved: String) {
            line = saved
            cursor.reset()
            render()
        }

        internal fun close() {
            connected = false
            link = "Disconnected"
            listener?.close()
            listener = null
            socket?.close()
            socket = null
            if (listed) engine("shellClose", arrayOf("id" to id))
            listed = false
        }

        private fun fail(message: String) {
            close()
            error = message
            render()
        }

        // The shell went away: a command still running will not report back.
        private fun closed(message: String) {
            connected = false
            link = "Closed"
            if (buffer.running) buffer = buffer.interrupted()
            error = message
            render()
        }

        /** The engine's view of this host shell, or null when it lists none. */
        internal fun update(shell: JSONObject?) {
            if (shell == null) {
                if (listed) closed("The shell on the host has ended.")
                listed = false
                return
            }
            listed = true
            connected = shell.optBoolean("open")
            link = shell.optString("status")
            error = shell.optString("error")
            val result = shell.optJSONObject("result") ?: return
            val entry = buffer.entries.firstOrNull { it.id == result.optString("id") } ?: return
            val output = result.optString("output")
            val running = result.optBoolean("running")
            if (entry.output == output && entry.running == running) return
            modes.feed(output.removePrefix(entry.output).toByteArray())
            applicationGestures = modes.application
            buffer = buffer.update(entry.id, output, running, result.optBoolean("isError"))
            render()
        }

        internal fun finished(message: String) {
            if (message.isNotEmpty()) fail(message) else if (listener != null) fail("Termux ended the shell before it connected.")
        }

        private fun startTermux() {
            val server = try {
                ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 30_000 }
            } catch (exception: IOException) {
                fail("Cannot listen for Termux: ${exception.message}")
                return
            }
            listener = server
            link = "Starting Termux…"
            try {
                TermuxShell.start(application, id, server.localPort)
            } catch (exception: Exception) {
                fail("Termux did not start: ${exception.message}")
                return
            }
            thread(isDaemon = true, name = "termux-$id") {
                val connection = try {
                    server.accept()
                } catch (exception: IOException) {
                    main.post { if (listener === server) fail("Termux did not connect: ${exception.message}") }
                    return@thread
                } finally {
                    server.close()
                }
                main.post {
                    if (listener !== server) return@post connection.close()
                    listener = null
                    socket = connection
                    connected = true
                    render()
                }
                var failure = ""
                try {
                    val reader = connection.getInputStream().bufferedReader()
                    while (true) deliver((reader.readBoundedLine(TerminalBuffer.OUTPUT_LIMIT) ?: break) + "\n")
                } catch (exception: Exception) {
                    if (!connection.isClosed) failure = exception.message.orEmpty()
                }
                main.post { if (socket === connection) { socket = null; closed(failure.ifEmpty { "The Termux shell has ended." }) } }
            }
        }

        // Lines from the reader thread are gathered and handed to the main thread in batches.
        private fun deliver(text: String) {
            val first = synchronized(incoming) { incoming.append(text); incoming.length == text.length }
            if (!first) return
            main.post {
                val batch = synchronized(incoming) { incoming.toString().also { incoming.setLength(0) } }
                modes.feed(batch.toByteArray())
                applicationGestures = modes.application
                output(batch)
                render()
            }
        }

        // Output goes to the running entry until its marker line, which carries the exit code.
        private fun output(batch: String) {
            val pending = StringBuilder()
            for (text in batch.removeSuffix("\n").split("\n")) {
                val entry = buffer.entries.lastOrNull { it.running } ?: return
                val marker = text.indexOf('\u001e')
                if (marker < 0) {
                    pending.append(text).append('\n')
                    continue
                }
                val code = text.substring(marker + 1).trim().substringAfter(' ').toIntOrNull() ?: 1
                buffer = buffer.update(entry.id, entry.output + pending + text.substring(0, marker), false, code != 0)
                pending.setLength(0)
            }
            val entry = buffer.entries.lastOrNull { it.running } ?: return
            if (pending.isNotEmpty()) buffer = buffer.update(entry.id, entry.output + pending, true, false)
        }

        private fun write(text: String) {
            val stream = socket?.getOutputStream() ?: return
            writer.execute {
                try {
                    stream.write(text.toByteArray())
                    stream.flush()
                } catch (_: IOException) {
                    // The reader sees the closed connection and reports it.
                }
            }
        }

        /** Bytes the emulator made of typed text and keys. */
        private fun input(bytes: ByteArray) {
            if (!canInput) return
            val text = String(bytes)
            if (buffer.running) {
                // Raw, so a running command can read what is typed.
                if (location.hostID.isEmpty()) write(text.replace('\r', '\n'))
                else engine("shellInput", arrayOf("id" to id, "text" to text.replace('\r', '\n')))
                return
            }
            var index = 0
            while (index < text.length) {
                val char = text[index]
                if (char == '\u001b') {
                    // Only Up and Down mean something to a command line; other sequences are skipped.
                    val end = if (text.getOrNull(index + 1) != '[') index + 1
                    else (index + 2 until text.length).firstOrNull { text[it].isLetter() || text[it] == '~' } ?: text.lastIndex
                    when (text.substring(index, (end + 1).coerceAtMost(text.length))) {
                        "\u001b[A" -> browse(-1)
                        "\u001b[B" -> browse(1)
                    }
                    index = end + 1
                    continue
                }
                when (char) {
                    '\r', '\n' -> if (line.isBlank()) emulator.write("\r\n$PROMPT") else send(line)
                    '\u007f', '\b' -> if (line.isNotEmpty()) {
                        line = line.dropLast(1)
                        emulator.write("\b \b")
                    }
                    '\u0003' -> {
                        line = ""
                        cursor.reset()
                        emulator.write("^C\r\n$PROMPT")
                    }
                    else -> if (char >= ' ') {
                        line += char
                        emulator.write(char.toString())
                    }
                }
                index++
            }
        }

        private fun browse(direction: Int) {
            line = cursor.move(direction, line, buffer.history)
            emulator.write("\r\u001b[K$PROMPT$line")
        }

        // The screen is drawn from the buffer, so restored history and cleared tabs look alike.
        private fun render() {
            emulator.reset()
            buffer.entries.forEach { entry ->
                emulator.write("$PROMPT${entry.command}\r\n")
                val output = entry.output.replace("\n", "\r\n")
                // Failed commands show in red.
                emulator.write(if (entry.isError) "\u001b[31m$output\u001b[0m" else output)
                if (!entry.running && entry.output.isNotEmpty() && !entry.output.endsWith("\n")) emulator.write("\r\n")
            }
            if (!buffer.running) emulator.write("$PROMPT$line")
        }
    }

    private companion object {
        val LOCAL = TerminalLocation("", "Termux", "", "")
        const val TABS = "tabs.json"
        const val PROMPT = "$ "
    }
}
