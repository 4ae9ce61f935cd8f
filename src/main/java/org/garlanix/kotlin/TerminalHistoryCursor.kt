/*
 * Walks command history with negative directions going older, and brings back the draft once the
 * walk passes the newest item.
 */
package org.garlanix.kotlin

class TerminalHistoryCursor {
    var index: Int? = null
        private set
    private var draft = ""

    fun move(direction: Int, command: String, history: List<String>): String {
        if (history.isEmpty()) return command
        if (index == null && direction >= 0) return command
        if (index == null) draft = command
        // With three items, a null index and -1 give 2; then +1 reaches 3, which clears the index.
        val next = (index ?: history.size)
            .plus(direction)
            .coerceIn(0, history.size)
        index = next.takeIf { it < history.size }
        return index?.let(history::get) ?: draft
    }

    fun reset() {
        index = null
        draft = ""
    }
}
