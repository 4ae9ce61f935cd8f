/*
 * Key function that gives null for any item and never reads its argument.
 */
package org.garlanix.kotlin

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
