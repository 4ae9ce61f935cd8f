package org.garlanix.kotlin

import kotlin.jvm.functions.Function1

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Index must be within items. The key function must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
