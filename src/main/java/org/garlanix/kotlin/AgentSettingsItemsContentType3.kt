package org.garlanix.kotlin

// Maps a lazy-list index to the content type of the item at that position.
class AgentSettingsItemsContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The items[i] lookup throws if i is outside items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
