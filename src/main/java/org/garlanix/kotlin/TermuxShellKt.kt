/*
 * Reads one line without its newline, throwing IllegalStateException once it exceeds limit
 * characters.
 */
package org.garlanix.kotlin

import java.io.BufferedReader

internal fun BufferedReader.readBoundedLine(limit: Int): String? {
    val text = StringBuilder()
    while (true) {
        val value = read()
        // At end of stream, any partial text is returned, or null if nothing was read.
        if (value == -1) return text.takeIf { it.isNotEmpty() }?.toString()
        if (value == '\n'.code) return text.toString()
        check(text.length < limit) { "Terminal message too large" }
        text.append(value.toChar())
    }
}
