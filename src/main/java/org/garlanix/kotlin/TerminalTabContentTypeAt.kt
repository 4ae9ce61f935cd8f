/*
 * Maps a list index to the content type of the shell session at that position.
 */
package org.garlanix.kotlin

private class TerminalTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<TerminalSessions.ShellSession>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
