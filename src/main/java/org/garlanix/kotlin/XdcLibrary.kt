/*
 * Keeps imported WebXDC apps in one folder per id under the app's files directory, each holding
 * extracted content and a metadata.json. import copies the source to a size-capped cache file and
 * derives the id from its SHA-256. It then extracts into a temporary folder, records the
 * manifest's name and description, and renames the folder into place. app, apps and remove then
 * work on those folders by id.
 */
package org.garlanix.kotlin

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class XdcLibrary(private val context: Context) {
    private val root = File(context.filesDir, "webxdc").apply { mkdirs() }

    fun directory(id: String): File {
        // An id must be exactly 40 lowercase hex characters, so it cannot contain separators or
        // dots.
        require(Regex("[a-f0-9]{40}").matches(id)) { "Invalid app ID" }
        return File(root, id)
    }

    fun app(id: String): XdcApp {
        val metadata = JSONObject(File(directory(id), "metadata.json").readText())
        return XdcApp(id, metadata.getString("name"), metadata.optString("description"))
    }

    /**
     * Import work folders and any other names fail the id pattern and are skipped.
     */
    fun apps(): List<XdcApp> = root.listFiles().orEmpty()
        .filter { Regex("[a-f0-9]{40}").matches(it.name) }
        .map { app(it.name) }
        .sortedBy { it.name.lowercase() }

    fun import(uri: Uri): XdcApp {
        val archive = File(context.cacheDir, "webxdc-${UUID.randomUUID()}.xdc")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var copied = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        copied += read
                        // The raw archive is capped at the same total as the extracted content,
                        // and the cap is checked before each write.
                        require(copied <= XdcArchive.maxTotalBytes) { "Archive is too large" }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IllegalArgumentException("Cannot open archive")
            val digest = MessageDigest.getInstance("SHA-256")
            archive.inputStream().use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }
            // The app ID is the first 20 bytes of the archive's SHA-256, hex encoded.
            val id = digest.digest().take(20).joinToString("") { "%02x".format(it) }
            // Identical archive bytes give the same id, so importing them again returns the stored
            // app without extracting.
            if (directory(id).exists()) return app(id)
            // Building the app in a separate folder and renaming it at the end means a folder
            // named by the id appears only once it is complete.
            val work = File(root, "import-${UUID.randomUUID()}")
            try {
                archive.inputStream().use { XdcArchive.extract(it, File(work, "content")) }
                val manifest = File(work, "content/manifest.toml").takeIf { it.isFile }?.readText().orEmpty()
                val metadata = JSONObject()
                    .put("name", manifest.tomlField("name") ?: "WebXDC app")
                    .put("description", manifest.tomlField("description").orEmpty())
                File(work, "metadata.json").writeText(metadata.toString())
                check(work.renameTo(directory(id))) { "Cannot save imported app" }
            } finally {
                // After a successful rename, work no longer exists, so this only clears a failed
                // attempt.
                work.deleteRecursively()
            }
            return app(id)
        } finally {
            archive.delete()
        }
    }

    /**
     * A local archive, such as the copy of a remote host's file, goes through the same import.
     */
    fun install(file: File): XdcApp = import(Uri.fromFile(file))

    /**
     * Matches the first line of the form key = "value" and returns the text between the quotes. A
     * value written without quotes, or one containing a quote, yields null.
     */
    private fun String.tomlField(name: String): String? =
        Regex("""(?m)^\s*$name\s*=\s*"([^"]*)"""").find(this)?.groupValues?.get(1)

    fun remove(id: String) {
        check(directory(id).deleteRecursively()) { "Cannot remove app" }
    }
}
