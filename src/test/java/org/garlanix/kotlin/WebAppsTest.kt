/*
 * Tests the web apps screen: importing WebXDC zip archives through the document picker or from a
 * paired host's files, listing by name, removing, keeping per-app permissions, refusing broken
 * archives, and answering web-app requests through MaiKotlinBridge. Archives are built on the fly
 * in temp files; an app's id comes from a hash of its bytes, and the list shows it. The picker is
 * answered through Robolectric's activity shadow, and the bridge test reads JSON replies from a
 * blocking queue in arrival order.
 */
package org.garlanix.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.garlanix.kotlin.generated.MaiKotlinBridge
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WebAppsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 15 000 ms for any node whose text is exactly this.
     */
    private fun shown(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each pair becomes one zip entry holding the text's bytes; the temp file is returned once the
     * stream is closed.
     */
    private fun xdc(vararg entries: Pair<String, String>) = File.createTempFile("app", ".xdc").apply {
        ZipOutputStream(outputStream()).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() } }
    }

    // The app id is the first 20 bytes of the archive's SHA-256.
    private fun idOf(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).take(20).joinToString("") { "%02x".format(it) }

    private fun openApps() {
        // The list is only opened once the repository reports ready.
        rule.waitUntil(15_000) { rule.activity.let { (it.application as MaiApplication).repository.state.value.ready } }
        rule.onNodeWithText("Apps").performClick()
        shown("Web Apps")
    }

    // Answers the document picker that "Import" starts.
    private fun pick(file: File) {
        rule.onNodeWithText("Import", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Feeds the picker intent back with RESULT_OK and the file's URI, as if the user had
        // chosen it.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun importListsByNameAndRemoves() {
        openApps()
        rule.onNodeWithText("No web apps installed").assertExists()
        val zeta = xdc("index.html" to "<p>z</p>", "manifest.toml" to "name = \"Zeta\"")
        // Zeta is capitalised and alpha is not, which the ordering check below depends on.
        for (file in listOf(zeta, xdc("index.html" to "<p>a</p>", "manifest.toml" to "name = \"alpha\""))) {
            pick(file)
            // An imported app opens at once.
            shown("Update Android System WebView")
            // Closes the runner to get back to the list.
            rule.onNodeWithContentDescription("Close").performClick()
        }
        // The 20 digest bytes give a 40-character hex id, shown on Zeta's row.
        shown(idOf(zeta))
        // In raw code-point order Z (90) sorts before a (97), so alpha above Zeta shows the list
        // does not sort that way.
        assertTrue(rule.onNodeWithText("alpha").fetchSemanticsNode().boundsInRoot.top < rule.onNodeWithText("Zeta").fetchSemanticsNode().boundsInRoot.top)
        // The list is sorted by name, so Zeta's details are the second.
        rule.onAllNodesWithContentDescription("Details")[1].performClick()
        rule.onNodeWithText("Remove").performClick()
        // Removing through Zeta's details must drop only Zeta.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Zeta")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("alpha").assertExists()
    }

    @Test
    fun importFromChatsInstallsTheHostsArchive() {
        val repository = (rule.activity.application as MaiApplication).repository
        rule.waitUntil(15_000) { repository.state.value.ready }
        // The engine stand-in's host serves pmai.host.root, else <dataDir>/host.
        File(System.getProperty("pmai.host.root") ?: File(rule.activity.filesDir, "pocketmai/host").path).apply { mkdirs() }.let { xdc("index.html" to "<p>x</p>").copyTo(File(it, "game.xdc"), overwrite = true) }
        // Pairs the host so that its files can be offered for import.
        repository.execute("pair", "link" to "pmai-acp://connect/box.local", "name" to "Box")
        openApps()
        rule.onNodeWithText("Import from Chats").performClick()
        // game.xdc, copied into the host's root above, must show up in the list.
        shown("game.xdc")
        rule.onNodeWithText("game.xdc").performClick()
        shown("Update Android System WebView")
        // The download path empties once the install has finished.
        rule.waitUntil(15_000) { repository.state.value.remote.downloadPath.isEmpty() }
    }

    @Test
    fun runnerKeepsPermissionsPerAppWithoutWebViewFeatures() {
        openApps()
        val file = xdc("index.html" to "<p>p</p>")
        pick(file)
        shown("Update Android System WebView")
        rule.onNodeWithContentDescription("Permissions").performClick()
        // The first switch in the permissions sheet is the one stored under inference.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Done").performClick()
        // Permissions live in a SharedPreferences file per app, named xdc- plus the app id.
        assertTrue(rule.activity.getSharedPreferences("xdc-${idOf(file)}", Context.MODE_PRIVATE).getBoolean("inference", false))
        rule.onNodeWithContentDescription("Close").performClick()
        // The list reloads after the runner closes.
        rule.await { rule.onAllNodesWithText(idOf(file), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Reopens the app from its row, found in the unmerged tree by its id.
        rule.onNodeWithText(idOf(file), useUnmergedTree = true).performClick()
        rule.onNodeWithContentDescription("Permissions").performClick()
        // The switch comes back on from the stored value.
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test
    fun engineAnswersWebRequestsFromSavedProviders() {
        val repository = (rule.activity.application as MaiApplication).repository
        rule.waitUntil(15_000) { repository.state.value.ready }
        // Saves a provider directly through the repository; its apiKey must not reach web apps.
        repository.execute("provider", "id" to "p1", "name" to "Home", "baseURL" to "http://localhost:9", "apiKey" to "secret", "model" to "tiny")
        val replies = LinkedBlockingQueue<JSONObject>()
        // Each reply from the bridge is parsed and queued, so the test reads them in order with
        // timeouts.
        fun ask(request: String) = MaiKotlinBridge.maiWebRequest(request) { replies.put(JSONObject(it)) }
        ask("""{"id":"a","method":"providers"}""")
        val provider = replies.poll(5, TimeUnit.SECONDS).getJSONArray("result").getJSONObject(0)
        assertEquals("Home", provider.getString("name"))
        assertTrue(!provider.has("apiKey"))
        ask("""{"id":"b","method":"complete","options":{"messages":[{"role":"user","content":"hello web apps"}]}}""")
        var streamed = ""
        // Replies with event carry a delta; the first without event is the final result, whose
        // text must equal all deltas joined. A null poll after 5 s fails the test.
        while (true) { val reply = replies.poll(5, TimeUnit.SECONDS); if (!reply.has("event")) { assertEquals(streamed, reply.getJSONObject("result").getString("text")); break }; streamed += reply.getString("delta") }
        // The expected text quotes the message, counts its three words and names the model tiny.
        assertTrue(streamed, streamed.contains("“hello web apps”: 3 words") && streamed.contains("tiny"))
        // A cancel answers on the stream's id and ends it.
        ask("""{"id":"c","method":"complete","options":{"prompt":"stop me"}}""")
        // The cancel reuses the stream's id c, which is how it finds the stream to end.
        ask("""{"id":"c","method":"cancel"}""")
        var last = replies.poll(5, TimeUnit.SECONDS)
        // Skips stream events still queued before the final answer.
        while (last.has("event")) last = replies.poll(5, TimeUnit.SECONDS)
        assertEquals("AbortError", last.getJSONObject("error").getString("code"))
        // After the abort nothing more may arrive within 500 ms.
        assertEquals(null, replies.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun brokenArchivesAreRefused() {
        openApps()
        val notZip = File.createTempFile("notes", ".xdc").apply { writeText("just text") }
        val escaping = xdc("index.html" to "<p>i</p>", "../evil.html" to "<p>e</p>")
        // 201 entries, one over the limit of 200.
        val crowded = xdc(*Array(201) { "f$it.txt" to "" })
        // A file that is not a zip gets the same message as an archive lacking index.html.
        for ((file, message) in listOf(notZip to "A WebXDC archive must contain index.html at its root", escaping to "Archive path escapes the app", crowded to "WebXDC apps may contain at most 200 entries")) {
            pick(file)
            shown(message)
        }
        // None of the three archives may have been installed.
        rule.onNodeWithText("No web apps installed").assertExists()
    }
}
