/*
 * Unpacks a zip stream into a new directory. It limits the number of entries, the size of each
 * file and the total size, and rejects paths that would leave the directory. Entries are checked
 * and written one at a time as they are read from the stream. Any failure, including a missing
 * root index.html, deletes the whole destination and rethrows.
 */
package org.garlanix.kotlin

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

object XdcArchive {
    const val maxFiles = 200
    const val maxTotalBytes = 32_000_000
    const val maxFileBytes = 4_000_000

    fun extract(input: InputStream, destination: File) {
        // Requiring a fresh destination means the cleanup below only ever deletes a directory this
        // call created.
        require(!destination.exists()) { "App destination already exists" }
        check(destination.mkdirs()) { "Cannot create app directory" }
        try {
            val root = destination.canonicalFile
            var entries = 0
            var totalBytes = 0
            val seen = mutableSetOf<String>()
            ZipInputStream(input).use { archive ->
                while (true) {
                    val entry = archive.nextEntry ?: break
                    entries += 1
                    require(entries <= maxFiles) { "WebXDC apps may contain at most $maxFiles entries" }
                    val name = entry.name
                    require(
                        name.isNotBlank() && !name.startsWith('/') && '\\' !in name && ':' !in name,
                    ) { "Invalid archive path" }
                    val file = File(root, name).canonicalFile
                    // Canonicalizing resolves ".." segments, so "a/../../x" ends up outside root
                    // and fails this prefix test. The added separator also rejects a sibling
                    // directory whose name merely begins with root's name, and an entry that
                    // resolves to root itself.
                    require(file.path.startsWith(root.path + File.separator)) { "Archive path escapes the app" }
                    // Two entries that resolve to the same canonical path, such as "a/b" and
                    // "a/./b", are rejected rather than overwriting one another.
                    require(seen.add(file.path)) { "Duplicate archive path" }
                    if (entry.isDirectory) {
                        check(file.mkdirs() || file.isDirectory)
                        continue
                    }
                    file.parentFile?.let { check(it.mkdirs() || it.isDirectory) }
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var fileBytes = 0
                        while (true) {
                            val read = archive.read(buffer)
                            if (read == -1) break
                            fileBytes += read
                            totalBytes += read
                            // Sizes come from the bytes actually read, not from the entry's
                            // declared size, and they are checked before writing, so the chunk
                            // that crosses a limit is never written.
                            require(fileBytes <= maxFileBytes && totalBytes <= maxTotalBytes) {
                                "WebXDC app exceeds its size limit"
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            require(File(root, "index.html").isFile) { "A WebXDC archive must contain index.html at its root" }
        } catch (error: Exception) {
            // Deleting before rethrowing leaves no half-extracted app behind.
            destination.deleteRecursively()
            throw error
        }
    }
}
