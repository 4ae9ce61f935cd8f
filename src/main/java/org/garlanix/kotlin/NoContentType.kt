package org.garlanix.kotlin

/**
 * A content-type function that returns null for every item, null included.
 */
object NoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
