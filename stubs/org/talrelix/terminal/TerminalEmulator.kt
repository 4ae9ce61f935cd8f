/*
 * Stand-in for the terminal emulator library org.talrelix.terminal, which no registry here serves.
 * A plain emulator: it shows the text written to it (CR, LF, backspace and "erase line" are
 * honoured; other escape sequences are dropped) and turns typed text and keys into the bytes a
 * terminal would send, handing them to its session.
 */
package org.talrelix.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Modifier keys held on an on-screen key bar; the emulator asks it while turning input into bytes. */
interface ModifierManager {
    fun isCtrlActive(): Boolean
    fun isAltActive(): Boolean
    fun isShiftActive(): Boolean
    fun clearTransients()
}

class TerminalEmulator(private val onInput: (ByteArray) -> Unit) {
    private val lines = mutableListOf(StringBuilder())
    private var column = 0
    private var escape = ""

    /** The screen and scrollback as text, one line per row (snapshot state). */
    var text by mutableStateOf("")
        private set

    fun write(data: ByteArray) = write(String(data))

    fun write(data: String) {
        for (char in data) {
            if (escape.isNotEmpty()) {
                escape += char
                // CSI sequences end at a letter or '~'; other ESC sequences are two characters.
                val done = if (escape.startsWith("\u001b[")) escape.length > 2 && (char.isLetter() || char == '~') else escape.length == 2
                if (done) {
                    if (escape.endsWith("K")) lines.last().setLength(column.coerceAtMost(lines.last().length))
                    if (escape == "\u001b[2J") { lines.clear(); lines.add(StringBuilder()); column = 0 }
                    escape = ""
                }
                continue
            }
            when (char) {
                '\u001b' -> escape = "\u001b"
                '\n' -> { lines.add(StringBuilder()); column = 0 }
                '\r' -> column = 0
                '\b' -> column = (column - 1).coerceAtLeast(0)
                '\t' -> repeat(8 - column % 8) { put(' ') }
                else -> if (char >= ' ') put(char)
            }
        }
        while (lines.size > SCROLLBACK) lines.removeAt(0)
        text = lines.joinToString("\n")
    }

    private fun put(char: Char) {
        val line = lines.last()
        if (column < line.length) line.setCharAt(column, char) else line.append(char)
        column++
    }

    fun reset() {
        lines.clear()
        lines.add(StringBuilder())
        column = 0
        escape = ""
        text = ""
    }

    /** Keys as libvterm numbers them (Enter 1, Tab 2, Esc 4, arrows 5-8, PgUp 13, PgDn 14); alt 2, ctrl 4. */
    fun dispatchKey(modifiers: Int, key: Int) {
        val arrow = mapOf(5 to 'A', 6 to 'B', 8 to 'C', 7 to 'D')[key]
        val bytes = when {
            arrow != null && modifiers != 0 -> "\u001b[1;${modifiers + 1}$arrow"
            arrow != null -> "\u001b[$arrow"
            key == 1 -> "\r"
            key == 2 -> "\t"
            key == 4 -> "\u001b"
            key == 13 -> "\u001b[5~"
            key == 14 -> "\u001b[6~"
            else -> return
        }
        onInput((if (modifiers and 2 != 0 && arrow == null) "\u001b$bytes" else bytes).toByteArray())
    }

    /** Typed text: Ctrl turns a letter into its control code, Alt prefixes ESC; both last one character. */
    fun type(typed: String, modifiers: ModifierManager?) {
        for (char in typed) {
            var value = if (char == '\n') "\r" else char.toString()
            if (modifiers?.isCtrlActive() == true && char.uppercaseChar() in '@'..'_') {
                value = (char.uppercaseChar().code and 0x1f).toChar().toString()
            }
            if (modifiers?.isAltActive() == true) value = "\u001b$value"
            modifiers?.clearTransients()
            onInput(value.toByteArray())
        }
    }

    private companion object {
        const val SCROLLBACK = 5000
    }
}
