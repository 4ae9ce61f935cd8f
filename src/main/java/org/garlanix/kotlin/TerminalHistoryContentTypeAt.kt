/*
 * Maps a list index to the content type of the history command there.
 */
package org.garlanix.kotlin

private class TerminalHistoryContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
