package org.garlanix.kotlin

import kotlin.jvm.functions.Function1

/**
 * Every item gets the same null content type, whatever its value.
 */
object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
