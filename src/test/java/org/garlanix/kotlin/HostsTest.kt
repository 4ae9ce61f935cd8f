/*
 * Robolectric Compose tests that drive MainActivity through pairing remote hosts, chatting on a
 * host with tool permissions, saving remote settings and browsing, editing, uploading and sharing
 * host files. Before each test a temporary root with two project folders is published through the
 * pmai.host.root system property, and the test waits for the repository to report ready. Helpers
 * chain into one another: pair() opens Hosts and pairs the default link, session() builds on it to
 * open a new session in alpha, and send() types into the single text field. Checks read both the
 * screen and the repository state snapshot, and for file actions the real files on disk.
 */
package org.garlanix.kotlin

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HostsTest {
    /**
     * A fresh folder for each test, removed afterwards, so files written by one test never reach
     * another.
     */
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var alpha: File
    /**
     * A getter, not a stored value: each read takes the repository's current state, so waits and
     * assertions see the latest snapshot.
     */
    private val state get() = (rule.activity.application as MaiApplication).repository.state.value

    // The stand-in host serves pmai.host.root: two project folders, one with a note.
    @Before fun hostRoot() {
        // The note is 11 characters, which is why the file browser test expects its size as "11
        // B".
        alpha = tmp.newFolder("root", "alpha").apply { File(this, "notes.txt").writeText("hello notes") }
        tmp.newFolder("root", "beta")
        // The property names the root above alpha and beta, so the ".." test expects the browser
        // to land exactly on this folder's canonical path.
        System.setProperty("pmai.host.root", File(tmp.root, "root").path)
        rule.waitUntil(5_000) { state.ready }
    }

    /**
     * Cleared after each test so the root of one test's temporary folder is never seen by a later
     * test in the same JVM.
     */
    @After fun clearRoot() { System.clearProperty("pmai.host.root") }

    /**
     * Both poll for up to five seconds with substring matching, so a fragment such as "·
     * Connected" is enough; waitUntil fails the test on timeout.
     */
    private fun shown(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    /**
     * Needs the whole text to match and a click action, so a label that also appears in plain text
     * is not picked; onNode fails if more than one node matches.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Finds an editable node whose text contains the label, which is how a field is reached by its
     * visible label rather than its content.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    // The "Add host" FAB: its label is cleared from semantics, so it is the one unlabeled button.
    private fun addHost() = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).performClick()

    /**
     * The default link carries host studio.local, port 7420 and key k1; later tests expect
     * "studio.local:7420" and "Studio" from these values.
     */
    private fun pair(link: String = "pmai-acp://connect/studio.local:7420?key=k1", name: String = "Studio") {
        click("Hosts")
        addHost()
        field("Connection link").performTextInput(link)
        field("Host name (optional)").performTextInput(name)
        click("Pair host")
        shown("$name")
    }

    // Pairs, starts a session in alpha and opens it.
    private fun session() {
        pair()
        click("Chats")
        click("alpha")
        click("New session")
    }

    private fun send(text: String) {
        // Uses the only editable node on screen, so this works only while the chat input is the
        // single text field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send message").performClick()
    }

    @Test fun hostMenuRenamesDisconnectsReconnectsAndRemoves() {
        click("Hosts")
        rule.onNodeWithText("Your agents, wherever they run").assertExists()
        pair()
        rule.onNodeWithContentDescription("Host options").performClick()
        click("Rename")
        field("Host name").performTextReplacement("Desk")
        click("Save")
        shown("Desk")
        rule.onNodeWithContentDescription("Host options").performClick()
        click("Disconnect")
        // While connected the host row reads "<host>:<port> · Connected", so its disappearance
        // shows the disconnect took effect.
        gone("· Connected")
        rule.onNodeWithContentDescription("Host options").performClick()
        // Disconnect is only offered while connected.
        gone("Disconnect")
        click("Reconnect")
        shown("studio.local:7420 · Connected")
        rule.onNodeWithContentDescription("Host options").performClick()
        click("Remove host")
        rule.onNodeWithText("This removes its saved connection and cached chats from this device.").assertExists()
        click("Remove")
        shown("Your agents, wherever they run")
        // Removing the last host must both empty the host list and switch the app back to local
        // chats.
        assertTrue(state.remote.hosts.isEmpty() && !state.isRemote)
    }

    @Test fun pairingPastesScansAndTakesInvitations() {
        // The clipboard is filled before "Paste link" is pressed, and this link has no key,
        // showing pairing accepts a link without one.
        rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", "pmai-acp://connect/lab.example:9000"))
        click("Hosts")
        addHost()
        click("Paste link")
        field("Connection link").assertExists()
        rule.onNode(hasText("pmai-acp://connect/lab.example:9000")).assertExists()
        // The scanner opens; without a camera it offers to go back to pasting.
        click("Scan host QR code")
        shown("Scan host QR")
        click("Paste link instead")
        click("Pair host")
        shown("lab.example:9000 · Connected")
        // A deep link opens pairing filled in.
        rule.runOnUiThread {
            // onNewIntent is protected in Activity, so reflection with isAccessible is needed to
            // deliver a VIEW intent as a deep link would.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("pmai-acp://connect/other.host:1")))
        }
        shown("pmai-acp://connect/other.host:1")
        // The deep link fills in the pairing form and leaves pairing to the user instead of
        // pairing at once.
        rule.onNode(hasText("Pair host") and hasClickAction()).assertExists()
    }

    @Test fun linkWithoutThePrefixIsRefused() {
        click("Hosts")
        addHost()
        field("Connection link").performTextInput("https://studio.local:7420")
        rule.onNodeWithText("This is not a pmai connection link.").assertExists()
        // Besides the error text, the pair button must be disabled so a non-matching link cannot
        // be submitted.
        rule.onNode(hasText("Pair host") and hasClickAction()).assertIsNotEnabled()
    }

    @Test fun remoteChatRepliesAndRunsACommandAfterPermission() {
        session()
        send("hello remote host")
        // The reply counts words in the message: "hello remote host" gives 3.
        shown("You wrote “hello remote host”: 3 words. — host-agent on Studio, in alpha")
        // Stop drops the host's reply on its way.
        rule.runOnUiThread { rule.activity.repository.run { execute("remoteSend", "text" to "never mind"); execute("stopGeneration") } }
        // The pause gives a reply time to arrive if stop failed to drop it; then the check waits
        // until the host is no longer busy.
        Thread.sleep(400)
        rule.await { !state.remote.busy }
        assertTrue(state.remote.messages.none { it.text.contains("“never mind”") })
        // The escaped dollar keeps Kotlin from reading a template, so the message starts with "$ "
        // and asks the host to run a shell command.
        send("\$ echo made > made.txt && cat made.txt")
        shown("Allow once")
        click("Allow once")
        shown("(exit 0):\nmade")
        // The command ran in alpha, the session's folder, and echo adds the trailing newline.
        assertEquals("made\n", File(alpha, "made.txt").readText())
        send("run rm made.txt")
        click("Deny")
        shown("Permission denied")
        // Denying the permission leaves the file that rm would have removed.
        assertTrue(File(alpha, "made.txt").exists())
        // "Local" leaves the host for this device's chats.
        click("Hosts")
        click("Local")
        shown("Search chats")
        assertTrue(!state.isRemote)
        // Back on the host, its session opens with its conversation.
        click("Hosts")
        click("Studio")
        click("hello remote host")
        shown("Permission denied")
    }

    @Test fun editAndDeleteRewindTheHost() {
        session()
        // The line break counts as a separator, so "first question\nplease" gives 3 words.
        send("first question\nplease")
        shown(": 3 words")
        rule.onNode(hasText("first question\nplease") and hasClickAction()).performClick()
        click("Edit and resend")
        rule.onNode(hasSetTextAction() and hasText("please", substring = true)).performTextReplacement("second question")
        click("Resend")
        shown("You wrote “second question”")
        gone("please")
        // The current reply's id is kept so the retry can be told apart from it, since both have
        // the same text.
        val reply = state.remote.messages.last().id
        rule.onNode(hasText("second question") and hasClickAction()).performClick()
        click("Retry")
        click("Retry")
        // Two messages mean the question plus one fresh reply, and the changed id proves the reply
        // was made again.
        rule.waitUntil(5_000) { state.remote.messages.size == 2 && state.remote.messages.last().id != reply }
        rule.onNode(hasText("second question") and hasClickAction()).performClick()
        click("Delete")
        shown("Delete this message and later messages?")
        click("Delete")
        gone("You wrote “second question”")
        // Deleting the first message also deletes every later one, so nothing is left.
        assertTrue(state.remote.messages.isEmpty())
    }

    @Test fun remoteSettingsSaveOptionsAndSecrets() {
        pair()
        click("Settings")
        // The Remote entry may be below the visible part of Settings, so it is scrolled into view
        // before the click.
        rule.onNode(hasText("Remote") and hasClickAction()).performScrollTo().performClick()
        val list = rule.onNode(hasScrollToIndexAction())
        // Options sit in a lazy list that composes only visible rows, so each save scrolls to the
        // row first and finds its save button through the row that contains the label.
        fun save(label: String, value: String) {
            list.performScrollToNode(hasText(label, substring = true))
            field(label).performTextReplacement(value)
            rule.onNode(hasContentDescription("Save remote option") and hasAnyAncestor(hasText(label, substring = true))).performClick()
        }
        save("Max output tokens", "8192")
        rule.waitUntil(5_000) { state.remote.options.any { it.getString("value") == "8192" } }
        save("Max output tokens", "lots")
        // "lots" is not a number, so the host rejects it and the state carries this message.
        rule.waitUntil(5_000) { state.remote.error == "Max output tokens must be a number" }
        list.performScrollToNode(hasText("Image model API key (secret)"))
        shown("Saved: no")
        save("Image model API key", "sk-test")
        shown("Saved: yes")
        // The new revision reloads the fields, so the secret is not kept in its field.
        gone("sk-test")
        assertTrue(state.remote.options.none { it.getString("value") == "sk-test" })
    }

    @Test fun filesBrowseEditCreateRenameAndDelete() {
        session()
        rule.onNodeWithContentDescription("Browse remote files").performClick()
        shown("notes.txt")
        // The listing shows the size of notes.txt, 11 bytes.
        shown("11 B")
        click("notes.txt")
        shown("hello notes")
        click("Edit")
        rule.onNode(hasSetTextAction() and hasText("hello notes")).performTextReplacement("changed")
        click("Save")
        rule.waitUntil(5_000) { File(alpha, "notes.txt").readText() == "changed" }
        click("Back")
        rule.onNodeWithContentDescription("New folder").performClick()
        field("Folder name").performTextInput("a/b")
        // A name containing a slash is refused by disabling Create.
        rule.onNode(hasText("Create") and hasClickAction()).assertIsNotEnabled()
        field("Folder name").performTextReplacement("docs")
        click("Create")
        shown("docs")
        assertTrue(File(alpha, "docs").isDirectory)
        actions("notes.txt")
        click("Rename")
        field("Name").performTextReplacement("renamed.txt")
        click("Rename")
        shown("renamed.txt")
        assertTrue(File(alpha, "renamed.txt").exists())
        actions("docs")
        click("Delete")
        shown("Delete docs?")
        click("Delete")
        gone("docs")
        assertTrue(!File(alpha, "docs").exists())
    }

    /**
     * Finds the actions button inside the row that contains the given name, since each row has one
     * with the same description.
     */
    private fun actions(name: String) = rule.onNode(hasContentDescription("Actions") and hasAnyAncestor(hasText(name))).performClick()

    @Test fun filesPageShowHiddenAndRefuseMissingPaths() {
        File(alpha, ".secret").writeText("s")
        // Sixty files named f00.txt to f59.txt plus notes.txt give the 61 visible entries expected
        // after "Load more"; .secret stays out until hidden files are shown.
        repeat(60) { File(alpha, "f%02d.txt".format(it)).writeText("x") }
        session()
        rule.onNodeWithContentDescription("Browse remote files").performClick()
        shown("f00.txt")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Load more"))
        click("Load more")
        rule.waitUntil(5_000) { state.remote.files.size == 61 && !state.remote.hasMoreFiles }
        click("Hidden")
        rule.waitUntil(5_000) { state.remote.files.any { it.name == ".secret" } }
        field("Path").performTextReplacement("missing")
        rule.onNodeWithContentDescription("Open path").performClick()
        shown("No such file or folder: missing")
        field("Path").performTextReplacement("..")
        rule.onNodeWithContentDescription("Open path").performClick()
        // From alpha, ".." resolves to the host root, compared by canonical path because the
        // browser reports resolved paths.
        rule.waitUntil(5_000) { state.remote.browserPath == File(tmp.root, "root").canonicalPath }
        rule.onNodeWithContentDescription("Parent folder").performClick()
        // Going above the root is refused rather than listed.
        shown("Outside the host's folder")
    }

    @Test fun filesUploadSaveAndShare() {
        session()
        rule.onNodeWithContentDescription("Browse remote files").performClick()
        shown("notes.txt")
        // The shadow records activities started for a result, so the test can answer the file
        // pickers itself.
        val shadow = shadowOf(rule.activity)
        val picked = tmp.newFile("picked.txt").apply { writeText("uploaded") }
        rule.onNodeWithContentDescription("Upload file").performClick()
        rule.waitForIdle()
        // Answers the picker as if the user had chosen picked.txt; the upload is then found by
        // content, since its saved name is not checked.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.waitUntil(5_000) { alpha.listFiles()!!.any { it.isFile && it.readText() == "uploaded" } }
        click("notes.txt")
        shown("hello notes")
        val saved = tmp.newFile("saved.txt")
        rule.onNodeWithContentDescription("Save file").performClick()
        rule.waitForIdle()
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        rule.waitUntil(5_000) { saved.readText() == "hello notes" }
        rule.onNodeWithContentDescription("Share file").performClick()
        // Sharing starts a chooser; the ACTION_SEND it wraps carries the file as a content URI in
        // EXTRA_STREAM.
        rule.waitUntil(5_000) { shadow.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI comes from the app's FileProvider, whose authority is the package name plus
        // ".files".
        assertEquals("${rule.activity.packageName}.files", uri.authority)
        // FileProvider's "shared" root is the cache dir, where the copy was made.
        assertEquals("hello notes", File(rule.activity.cacheDir, uri.path!!.removePrefix("/shared/")).readText())
    }
}
