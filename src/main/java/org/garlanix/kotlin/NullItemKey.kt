package org.garlanix.kotlin

import kotlin.jvm.functions.Function1

/**
 * Every item maps to a null key, whatever its value.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
