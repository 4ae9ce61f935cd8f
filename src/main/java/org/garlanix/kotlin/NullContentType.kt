/*
 * Content-type function that gives null for any item and ignores its argument.
 */
package org.garlanix.kotlin

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
