/*
 * Maps an index to its item in items, then to that item's key.
 */
package org.garlanix.kotlin

/**
 * 提示词作用域列表项键提供器。
 */
internal class PromptItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
