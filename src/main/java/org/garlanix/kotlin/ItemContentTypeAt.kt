package org.garlanix.kotlin

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Index must be within items. A null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
