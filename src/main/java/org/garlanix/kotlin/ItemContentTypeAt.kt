package org.garlanix.kotlin

import kotlin.jvm.functions.Function1

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items. A null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
