package org.garlanix.kotlin

import java.io.File
import java.security.MessageDigest

data class TerminalLocation(
    val hostID: String,
    val name: String,
    val endpoint: String,
    val cwd: String,
) {
    // File name is the hex SHA-256 of host, endpoint and working directory.
    fun file(directory: File): File {
        // The name is left out, so renaming a location keeps its history file.
        val identity = listOf(hostID, endpoint, cwd).joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return directory.resolve("$digest.properties")
    }
}
