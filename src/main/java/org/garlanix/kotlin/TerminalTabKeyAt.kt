/*
 * Maps a list index to the key of the shell session there.
 */
package org.garlanix.kotlin

private class TerminalTabKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<TerminalSessions.ShellSession>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
