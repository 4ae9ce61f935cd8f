/*
 * Writes a byte array to an AtomicFile, committing on success and rolling back, then rethrowing,
 * on any exception.
 */
package org.garlanix.kotlin

import android.util.AtomicFile

internal fun AtomicFile.writeBytes(data: ByteArray) {
    val stream = startWrite()
    try {
        stream.write(data)
        finishWrite(stream)
    } catch (exception: Exception) {
        failWrite(stream)
        throw exception
    }
}
