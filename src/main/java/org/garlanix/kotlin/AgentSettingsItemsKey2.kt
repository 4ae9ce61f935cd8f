package org.garlanix.kotlin

// Maps a lazy-list index to the key of the item at that position.
class AgentSettingsItemsKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The items[i] lookup throws if i is outside items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
