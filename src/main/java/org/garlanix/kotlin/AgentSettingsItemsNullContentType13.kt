/*
 * A content-type function that answers null for every item it is given.
 */
package org.garlanix.kotlin

object AgentSettingsItemsNullContentType13 : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
