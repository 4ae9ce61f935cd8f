/*
 * Maps a list index to the key of the history command there.
 */
package org.garlanix.kotlin

private class TerminalHistoryKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
