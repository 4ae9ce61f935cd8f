/*
 * Exercises the terminal screen under Robolectric: sessions opened on a paired host folder or
 * locally through TermuxDevice, on-screen keys and Ctrl, command history, tabs, the overflow menu,
 * pinch zoom, restart and storage failure. A TemporaryFolder provides the host root, which the
 * pmai.host.root property points at before each test body. A TestWatcher writes persisted history
 * before MainActivity starts for the restart test, which is why the three rules carry an order.
 * Helpers poll the semantics tree, feeding TermuxDevice on each poll, and count how often a text
 * appears in the Terminal output node while no tab is running.
 */
package org.garlanix.kotlin

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import stubs.termux.TermuxDevice

@RunWith(AndroidJUnit4::class)
class TerminalTest {
    /**
     * Order 0 makes the folder the outermost rule, so it exists before the activity starts and is
     * deleted after it.
     */
    @get:Rule(order = 0) val tmp = TemporaryFolder()

    // A previous run of the app, for the restart test: a host tab whose last command was still
    // running when persist saved it.
    @get:Rule(order = 1) val previousRun = object : TestWatcher() {
        override fun starting(description: Description) {
            // Only the restart test gets a previous run; other tests return here with nothing
            // written.
            if (description.methodName != "historyComesBackAfterRestartWithRunningEntryInterrupted") return
            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<MaiApplication>()
            // A TerminalSessions built directly on the application, with a callback that ignores
            // its arguments, plays the earlier process.
            val earlier = TerminalSessions(app) { _, _ -> }
            // Opening with a remote state on host h1 and folder /srv/app creates the single tab
            // read next.
            earlier.open(AppState(remote = RemoteState(hostID = "h1", folder = "/srv/app", hosts = listOf(Host("h1", "Studio", "studio.local", false, true)))))
            val tab = earlier.tabs.single()
            // An engine message for the tab's id marks it open and Connected before anything is
            // sent.
            earlier.receive(JSONArray().put(JSONObject().put("id", tab.id).put("open", true).put("status", "Connected")))
            tab.send("echo kept")
            val first = tab.buffer.entries.last().id
            // A result with running false and output kept closes the first entry, so it comes back
            // as finished output.
            earlier.receive(JSONArray().put(JSONObject().put("id", tab.id).put("open", true)
                .put("result", JSONObject().put("id", first).put("output", "kept\n").put("running", false))))
            // make build gets no result, so it is still running when persist saves; the restart
            // test expects it to show as interrupted.
            tab.send("make build")
            earlier.persist()
        }
    }

    /**
     * Order 2 starts MainActivity after the watcher has written its history, so the app can load
     * it on launch.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as MaiApplication

    @Before fun ready() {
        // Creates root/alpha in the temporary folder; alpha is the folder openOnHost later picks
        // from the host's list.
        tmp.newFolder("root", "alpha")
        System.setProperty("pmai.host.root", File(tmp.root, "root").path)
        rule.await(60_000) { app.repository.state.value.ready }
    }

    /**
     * Clears the property so it does not keep pointing at this test's deleted folder.
     */
    @After fun clearRoot() { System.clearProperty("pmai.host.root") }

    // Termux answers only when fed, so every wait feeds it.
    private fun shown(text: String) = rule.await(20_000) {
        TermuxDevice.serve(app)
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    // By semantics action: the small Robolectric screen keeps keys off-screen, and a chip's
    // centre can fall on its close button.
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches only nodes with a click action, so a label with the same description is not picked.
     */
    private fun described(text: String) = rule.onNode(hasContentDescription(text) and hasClickAction())
    /**
     * Joins the output node's Text semantics into one string with joinToString's default
     * separator; waitFor searches this string.
     */
    private fun screen() = rule.onNodeWithContentDescription("Terminal output").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }
    // The input shows once the session can take it.
    private fun type(text: String) {
        rule.await(20_000) { rule.onAllNodesWithContentDescription("Terminal input").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Terminal input").performTextInput(text)
    }
    /**
     * Types the command into the input, then presses the on-screen Enter key.
     */
    private fun run(command: String) { type(command); click("Enter") }
    // Output can show before its command ends; keys typed then would go to that command.
    private fun waitFor(times: Int, text: String) = rule.await(20_000) {
        TermuxDevice.serve(app)
        // split yields one more piece than there are matches: two copies of \n42 give three
        // pieces, a count of 2. The running check keeps the next keys from going to a command that
        // has not ended.
        screen().split(text).size - 1 >= times && app.repository.terminals.tabs.none { it.buffer.running }
    }

    // Pairs the stand-in host and picks folder alpha through the engine, then opens the terminal
    // from the chat list (its "Open terminal" icon, or the "Console" button).
    private fun openOnHost(console: Boolean = false) {
        // Pairs a host named Studio, the name the tab titles below carry.
        rule.runOnUiThread { app.repository.execute("pair", "link" to "pmai-acp://connect/studio.local:7420", "name" to "Studio") }
        rule.await(5_000) { app.repository.state.value.remote.folders.isNotEmpty() }
        // The cwd of the folder named alpha, as the host lists it after pairing.
        val alpha = app.repository.state.value.remote.folders.first { it.name == "alpha" }.cwd
        rule.runOnUiThread { app.repository.execute("remoteFolder", "cwd" to alpha) }
        // The terminal is opened only once alpha is the remote's current folder.
        rule.await(5_000) { app.repository.state.value.remote.folder == alpha }
        if (console) click("Console") else described("Open terminal").performClick()
        shown("Connected")
    }

    @Test fun opensHostFolderInNamedTab() {
        openOnHost(console = true)
        // A tab title is the tab number, a middle dot and the host name.
        shown("1 · Studio")
        shown("/alpha")
    }

    @Test fun commandOutputKeysAndUpDownHistory() {
        openOnHost()
        // The backslash keeps Kotlin from treating $ as a template, so the shell gets $((6*7)) and
        // prints 42; waiting on \n42 matches the output line, not the echoed command.
        run("echo \$((6*7))")
        waitFor(1, "\n42")
        // Up brings the last command back onto the line; Enter runs it again.
        click("↑")
        click("Enter")
        waitFor(2, "\n42")
        // Ctrl reaches the session: Ctrl+C drops the typed line.
        type("echo never")
        // Ctrl is an on-screen modifier: the following c goes out as Ctrl+C, which the session
        // echoes as ^C.
        click("Ctrl")
        type("c")
        waitFor(1, "^C")
        // While a command runs, keys go to it as typed.
        run("read x; echo got:\$x")
        type("hello")
        click("Enter")
        waitFor(1, "got:hello")
    }

    @Test fun historySheetSearchesAndRunsAgain() {
        openOnHost()
        run("echo first-one")
        waitFor(1, "\nfirst-one")
        run("echo second-two")
        waitFor(1, "\nsecond-two")
        described("Command history").performSemanticsAction(SemanticsActions.OnClick)
        shown("Command history")
        // The sheet's search field is the only text field other than the terminal input.
        rule.onNode(hasSetTextAction() and !hasContentDescription("Terminal input")).performTextInput("first")
        // Filtering by first must drop echo second-two from the list.
        rule.await(5_000) { rule.onAllNodes(hasText("echo second-two")).fetchSemanticsNodes().size == 0 }
        click("echo first-one")
        // Running the entry again makes a second copy of its output.
        waitFor(2, "\nfirst-one")
    }

    @Test fun overflowTabsAndNewSession() {
        openOnHost()
        run("echo clear-me")
        waitFor(1, "\nclear-me")
        described("More").performClick()
        click("Clear")
        rule.await(5_000) { !screen().contains("clear-me") }
        described("More").performClick()
        click("Swipes: arrow keys")
        // The swipe choice is stored as keys under terminalSwipes in the appearance preferences.
        assertEquals("keys", app.getSharedPreferences("appearance", 0).getString("terminalSwipes", ""))
        described("More").performClick()
        click("End")
        // End closes the only session, leaving the empty message and a button to create one.
        shown("All terminal sessions are closed.")
        described("Create terminal session").performClick()
        // Numbering starts again at 1 once every session was closed.
        shown("1 · Studio")
        // A second tab created from code on the activity's thread takes number 2.
        rule.activityRule.scenario.onActivity { app.repository.terminals.create() }
        shown("2 · Studio")
        click("1 · Studio")
        rule.onNode(hasText("1 · Studio")).assertIsSelected()
        // Index 1 is the second tab's close button; the wait checks tab 2 is the one gone.
        rule.onAllNodes(hasContentDescription("Close terminal tab"))[1].performClick()
        rule.await(5_000) { rule.onAllNodes(hasText("2 · Studio")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun pinchResizesAndDismissKeepsTabs() {
        openOnHost()
        run("echo still-here")
        waitFor(1, "\nstill-here")
        pinch()
        // Pinching out must raise terminalFontSize above its default of 14 in the appearance
        // preferences.
        rule.await(5_000) { app.getSharedPreferences("appearance", 0).getFloat("terminalFontSize", 14f) > 14f }
        // Back hides the terminal; reopening must show the same tab, still holding its earlier
        // output.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.await(5_000) { rule.onAllNodes(hasContentDescription("Terminal output")).fetchSemanticsNodes().isEmpty() }
        described("Open terminal").performClick()
        shown("1 · Studio")
        waitFor(1, "\nstill-here")
        described("Dismiss").performClick()
        rule.await(5_000) { rule.onAllNodes(hasContentDescription("Terminal output")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun historyComesBackAfterRestartWithRunningEntryInterrupted() {
        described("Open terminal").performClick()
        shown("1 · Studio")
        // The tab restored from the previous run is selected; its finished entry, the unfinished
        // command and the closed-connection notice must all be in its output.
        click("1 · Studio")
        waitFor(1, "\nkept")
        waitFor(1, "$ make build")
        waitFor(1, "[connection closed; remote command may still be running]")
    }

    @Test fun failingCommandShowsAsError() {
        openOnHost()
        run("ls no-such-file")
        waitFor(1, "No such file")
        shown("Last command failed")
    }

    @Test fun storageFailureShowsStorageError() {
        openOnHost()
        // A plain file where the terminal folder should be makes writing history there fail.
        File(app.filesDir, "terminal").apply { deleteRecursively(); writeText("not a folder") }
        // Dropping to CREATED and back to RESUMED stops and restarts the activity, which the test
        // expects to trigger a save.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shown("Could not save terminal history")
    }

    @Test fun localSessionRunsThroughTermux() {
        // Installs TermuxDevice with permission, so the local session, opened without pairing, can
        // run commands.
        TermuxDevice.install(app, permitted = true)
        described("Open terminal").performClick()
        shown("Connected")
        run("echo local-\$((2+3))")
        waitFor(1, "\nlocal-5")
    }

    @Test fun localSessionWithoutTermuxOrPermission() {
        described("Open terminal").performClick()
        shown("Termux is not installed")
        described("Retry connection").assertExists()
        // Installed but not permitted: retrying now shows the permission error and a grant button.
        TermuxDevice.install(app, permitted = false)
        described("Retry connection").performClick()
        shown("may not run commands in Termux")
        described("Grant Termux permission").assertExists()
    }

    // Two fingers moving apart over the terminal, sent to its touch layout as Android would.
    private fun pinch() {
        // Finds the TerminalTouchLayout by a depth-first walk from the decor view and sends it raw
        // MotionEvents.
        rule.activityRule.scenario.onActivity { activity ->
            fun find(view: View): TerminalTouchLayout? = view as? TerminalTouchLayout
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            val layout = find(activity.window.decorView)!!
            val start = SystemClock.uptimeMillis()
            fun event(action: Int, time: Long, spread: Float, pointers: Int = 2): MotionEvent {
                val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
                // Both pointers sit at y 300, mirrored around x 200: a spread of 50 puts them at
                // 150 and 250.
                val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 200f + (if (it == 0) -spread else spread); y = 300f } }
                return MotionEvent.obtain(start, time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            }
            layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, start, 50f, 1))
            // POINTER_DOWN with index 1 shifted into place adds the second finger to the first one
            // already down.
            layout.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), start + 10, 50f))
            // Five moves widen the spread from 80 to 200 in steps of 30, so the fingers end 400
            // apart, four times the starting 100.
            for (step in 1..5) layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start + 10 + step * 20, 50f + step * 30))
            layout.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), start + 130, 200f))
            // ACTION_UP carries only pointer 0, ending the gesture after the second finger has
            // lifted.
            layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, start + 140, 200f, 1))
        }
    }
}
