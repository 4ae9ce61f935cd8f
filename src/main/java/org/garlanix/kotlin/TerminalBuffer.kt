/*
 * Keeps an immutable log of terminal commands with their output, plus a command history without
 * duplicates, and stores both in a properties file. Each change (append, update, interrupted)
 * returns a new copy passed through bounded. That keeps the limits on entry count, total bytes and
 * history length after every step. save writes a temporary file and then moves it into place. load
 * reads it back and closes out any entry that was still running.
 */
package org.garlanix.kotlin

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

data class TerminalBuffer(
    val entries: List<TerminalEntry> = emptyList(),
    val history: List<String> = emptyList(),
) {
    /**
     * True only while the newest entry is running; an empty buffer is never running.
     */
    val running: Boolean
        get() = entries.lastOrNull()?.running == true

    /**
     * A repeated command moves to the end of history rather than appearing twice, so [ls, pwd]
     * plus ls gives [pwd, ls].
     */
    fun append(id: String, command: String): TerminalBuffer =
        copy(
            entries = entries + TerminalEntry(id, command),
            history = (history.filterNot { it == command } + command),
        ).bounded()

    /**
     * An unknown id changes nothing; the new output replaces the old text instead of extending it.
     */
    fun update(id: String, output: String, running: Boolean, isError: Boolean): TerminalBuffer =
        copy(entries = entries.map {
            if (it.id != id) it
            else it.copy(output = boundedOutput(output), running = running, isError = isError)
        }).bounded()

    /**
     * Adds the notice to every running entry and marks it finished with an error.
     */
    fun interrupted(): TerminalBuffer =
        copy(entries = entries.map {
            if (!it.running) it
            else it.copy(
                output = it.output + INTERRUPTED_OUTPUT,
                running = false,
                isError = true,
            )
        }).bounded()

    // Keeps the newest entries within the entry and byte limits, always retaining the last entry.
    private fun bounded(): TerminalBuffer {
        // Starts by skipping all but the newest 200 entries, then sums their UTF-8 command and
        // output bytes.
        var start = (entries.size - ENTRY_LIMIT).coerceAtLeast(0)
        var bytes = entries.drop(start).fold(0) { sum, entry ->
            sum + entry.command.toByteArray().size + entry.output.toByteArray().size
        }
        // Drops the oldest entries while the total exceeds the limit, but never the last one, so a
        // single huge entry can remain above BACKLOG_LIMIT.
        while (bytes > BACKLOG_LIMIT && start < entries.lastIndex) {
            val entry = entries[start]
            bytes -= entry.command.toByteArray().size + entry.output.toByteArray().size
            start++
        }
        return copy(
            entries = entries.drop(start),
            history = history.takeLast(HISTORY_LIMIT),
        )
    }

    fun save(file: File) {
        val parent = file.parentFile
        // A file with no parent, or a folder that cannot be created, throws IllegalStateException.
        check(parent?.isDirectory == true || parent?.mkdirs() == true) {
            "Cannot create terminal history folder"
        }
        val values = Properties().apply {
            setProperty("version", "1")
            setProperty("history.count", history.size.toString())
            // Keys are numbered from zero, and load reads exactly the stored count of them.
            history.forEachIndexed { index, command -> setProperty("history.$index", command) }
            // Qualified: inside apply, a bare "entries" would be the Properties' own entry set.
            setProperty("entries.count", this@TerminalBuffer.entries.size.toString())
            this@TerminalBuffer.entries.forEachIndexed { index, entry ->
                val key = "entry.$index."
                setProperty("${key}id", entry.id)
                setProperty("${key}command", entry.command)
                setProperty("${key}output", entry.output)
                setProperty("${key}running", entry.running.toString())
                setProperty("${key}error", entry.isError.toString())
            }
        }
        // The stream is closed before the move, so the target is only replaced once the new
        // content has been fully written.
        val temporary = File("${file.path}.tmp")
        temporary.outputStream().use { values.store(it, null) }
        try {
            Files.move(
                temporary.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        const val ENTRY_LIMIT = 200
        const val HISTORY_LIMIT = 500
        const val BACKLOG_LIMIT = 1_000_000
        const val OUTPUT_LIMIT = 128_000
        private const val INTERRUPTED_OUTPUT =
            "\n[connection closed; remote command may still be running]"

        private fun boundedOutput(output: String): String {
            val encoded = output.toByteArray()
            if (encoded.size <= OUTPUT_LIMIT) return output
            // Keeps the last 128,000 bytes behind a marker line, so 130,000 bytes of output keep
            // bytes 2,000 onward.
            return "[earlier output trimmed]\n" +
                String(encoded.copyOfRange(encoded.size - OUTPUT_LIMIT, encoded.size))
        }

        /**
         * A missing file gives an empty buffer, and any version other than "1" throws
         * IllegalArgumentException.
         */
        fun load(file: File): TerminalBuffer {
            if (!file.exists()) return TerminalBuffer()
            val values = Properties().apply { file.inputStream().use(::load) }
            require(values.getProperty("version") == "1") {
                "Unsupported terminal history format"
            }
            // Absent keys read as empty text: a missing count makes toInt throw, and absent flags
            // become false.
            fun value(key: String) = values.getProperty(key) ?: ""
            // Counts are clamped to the limits, so a negative count restores nothing.
            val historyCount = value("history.count").toInt().coerceIn(0, HISTORY_LIMIT)
            val restoredHistory = (0 until historyCount).map { value("history.$it") }
            val entryCount = value("entries.count").toInt().coerceIn(0, ENTRY_LIMIT)
            val restoredEntries = (0 until entryCount).map { index ->
                val key = "entry.$index."
                TerminalEntry(
                    id = value("${key}id"),
                    command = value("${key}command"),
                    output = value("${key}output"),
                    running = value("${key}running").toBoolean(),
                    isError = value("${key}error").toBoolean(),
                )
            }
            // Entries saved while running come back marked as interrupted errors.
            return TerminalBuffer(restoredEntries, restoredHistory).interrupted()
        }
    }
}
