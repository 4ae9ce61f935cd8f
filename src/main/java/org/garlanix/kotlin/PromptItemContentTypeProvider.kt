/*
 * Turns an item-to-content-type function into an index-based one by reading items at that index.
 */
package org.garlanix.kotlin

/**
 * 提示词作用域列表项 content type 提供器。
 */
internal class PromptItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
