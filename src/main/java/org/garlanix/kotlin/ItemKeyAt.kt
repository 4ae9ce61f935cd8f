package org.garlanix.kotlin

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Index must be within items. The key function must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
