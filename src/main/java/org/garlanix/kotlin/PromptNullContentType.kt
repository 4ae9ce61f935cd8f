/*
 * Returns null for every item, so all items share the same content type.
 */
package org.garlanix.kotlin

/**
 * 提示词作用域列表项不需要额外 content type。
 */
internal object PromptNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
