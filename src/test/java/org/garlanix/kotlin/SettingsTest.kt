/*
 * Drives the settings screen of MainActivity under Robolectric through a Compose rule, with one
 * test per feature: appearance, keep-awake, providers and models, prompts, tool groups, MCP
 * servers, skills, reminders and watch pairing, plus inputs that must be refused. Tests act
 * through the UI with helpers that tap by semantics action, scroll the tab's lazy list to a row
 * and type over a field. They then poll the repository's state until the change lands. Checks read
 * that state flow, files under the app's filesDir, and Robolectric shadows of the alarm,
 * notification and activity services, while one test feeds the repository directly through send.
 */
package org.garlanix.kotlin

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as MaiApplication
    /**
     * Reads the state flow's current value on every call, so each poll sees fresh state rather
     * than a snapshot taken earlier.
     */
    private fun state() = rule.activity.repository.state.value
    /**
     * Polls check through the rule's await helper with a 10_000 budget; every state wait in these
     * tests goes through here.
     */
    private fun until(check: () -> Boolean) = rule.await(10_000, check)
    private fun text(value: String) = rule.onNodeWithText(value)
    private fun icon(value: String) = rule.onNodeWithContentDescription(value)
    /**
     * Unlike assertExists, this returns false when nothing matches, so it can sit inside until.
     */
    private fun shown(value: String) = rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clearing first makes typing replace a field's current text, which the edits rely on:
     * renaming Pirate by typing Captain leaves exactly Captain.
     */
    private fun SemanticsNodeInteraction.type(value: String) = apply { performTextClearance(); performTextInput(value) }
    // Clicks by semantics, so rows outside the small default screen work too.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    // Scrolls the tab's lazy list until the node is composed.
    private fun inList(matcher: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { rule.onNode(matcher) }
    /**
     * Picks out a switch by the content description of an icon that shares its parent, so a row's
     * switch is found through that row's icon label.
     */
    private fun switchBeside(description: String) = rule.onNode(isToggleable() and hasAnySibling(hasContentDescription(description)))

    private fun send(action: String, vararg fields: Pair<String, String>) {
        // The repository action runs on the UI thread; waitForIdle then lets Compose settle before
        // the caller looks at the screen.
        rule.runOnUiThread { rule.activity.repository.execute(action, *fields) }
        rule.waitForIdle()
    }

    private fun open(tab: String = "General") {
        rule.open(Destination.Settings)
        // General is treated as the tab shown on arrival, so only other tab names are tapped.
        if (tab != "General") text(tab).tap()
        rule.waitForIdle()
    }

    private fun addProvider(name: String, model: String) {
        inList(hasText("Add provider")).tap()
        text("Provider name").type(name)
        text("Default model").type(model)
        text("Save provider").tap()
        // Returns only once the repository lists a provider with this name, so the next step can
        // read it from state.
        until { state().providers.any { it.name == name } }
    }

    private fun replyTo(message: String): String {
        // A ViewModelProvider scoped to the activity returns the activity's existing MaiViewModel
        // if one was made for it, so the draft goes into the same chat.
        val model = ViewModelProvider(rule.activity)[MaiViewModel::class.java]
        rule.runOnUiThread { model.draft(message); model.send() }
        // The user's own message is last until the reply arrives, so the wait needs both
        // generation ended and an assistant message last.
        until { !state().generating && state().messages.lastOrNull()?.role == "assistant" }
        return state().messages.last().text
    }

    @Test fun appearanceChoicePersistsAcrossRestart() {
        open()
        text("Dark").tap()
        // recreate() destroys and rebuilds the activity, so the selection must come back from
        // stored settings rather than memory.
        rule.activityRule.scenario.recreate()
        open()
        text("Dark").assertIsSelected()
    }

    @Test fun keepAwakeHoldsTheScreenOn() {
        open()
        text("Keep awake").tap()
        // The state change lands first; the idle wait then lets the window flag follow before the
        // bit is tested.
        until { state().awake }
        rule.waitForIdle()
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test fun providersAddEditSelectAndRemove() {
        open()
        addProvider("Home", "echo-1")
        inList(hasText("Provider saved")).assertExists()
        icon("Edit Home").tap()
        icon("Show API key").tap()
        text("API key").type("key-1")
        text("Save provider").tap()
        until { state().apiKey == "key-1" }
        addProvider("Work", "echo-2")
        text("Work").tap()
        // providers[1] is Work, the second added; tapping its row selects it and switches the
        // model to its default, echo-2.
        until { state().selectedProviderID == state().providers[1].id && state().model == "echo-2" }
        // Each provider row has a Remove; onFirst takes Home's, and Delete confirms it.
        rule.onAllNodesWithText("Remove").onFirst().tap()
        text("Delete").tap()
        until { state().providers.map { it.name } == listOf("Work") }
        // With Work alone left, its Remove is disabled, so the list cannot be emptied from the UI.
        text("Remove").assertIsNotEnabled()
    }

    @Test fun loadedModelIsTheOneRepliesName() {
        open()
        addProvider("Home", "echo-1")
        addProvider("Work", "echo-2")
        text("Load models").tap()
        // Checked straight after the tap, before any wait, so it sees the loading flag while the
        // model list is still being fetched.
        assertTrue(state().loadingModels)
        until { state().models == listOf("echo-1", "echo-2") }
        // Scrolls down to the Prompts section so the model rows above it are composed; the node
        // found is not used.
        inList(hasText("Prompts"))
        // echo-2 appears more than once on the tab; the last match is taken as the model row.
        rule.onAllNodesWithText("echo-2").onLast().tap()
        until { state().model == "echo-2" }
        // The reply is expected to name the model that answered, which ties it to the model just
        // chosen.
        assertTrue(replyTo("hello there").contains("echo-2"))
    }

    @Test fun promptsAddEditAndSelect() {
        open()
        addProvider("Home", "echo-1")
        inList(hasContentDescription("Add prompt")).tap()
        text("Name").type("Pirate")
        text("Instructions").type("Talk like a pirate.")
        text("Save prompt").tap()
        until { state().prompts.size == 1 }
        inList(hasContentDescription("Edit prompt")).tap()
        text("Name").type("Captain")
        text("Save prompt").tap()
        until { state().prompts.single().name == "Captain" }
        inList(hasText("Captain")).tap()
        until { state().selectedPromptID == state().prompts.single().id }
        // A reply carrying Captain shows the selected prompt reached the request.
        assertTrue(replyTo("ahoy").contains("Captain"))
    }

    @Test fun toolGroupsFilterAndToggle() {
        open("Tools")
        // The first switch on the Tools tab turns the agent on.
        rule.onAllNodes(isToggleable()).onFirst().tap()
        until { state().agent.enabled }
        text("Filter tools").performTextInput("read_file")
        inList(hasText("Files")).assertExists()
        rule.onAllNodesWithText("Reminders").assertCountEquals(1) // only the tab: that group is filtered out
        // The group's current flag is kept so the wait below accepts a flip in either direction.
        val files = state().agent.groups.first { it.id == "files" }
        switchBeside("Disable Files").tap()
        until { state().agent.groups.first { it.id == "files" }.enabled != files.enabled }
    }

    @Test fun mcpServersAddEnableEditAndRemove() {
        open("MCP")
        inList(hasText("Add MCP server")).tap()
        text("Name").type("Docs")
        text("Server URL").type("http://127.0.0.1:8931/mcp")
        text("Bearer token (optional)").type("secret")
        text("Save MCP server").tap()
        inList(hasText("Local, bearer token set"))
        // The enable switch sits beside the Refresh Docs icon, so that label locates it.
        switchBeside("Refresh Docs").tap()
        until { shown("Local, bearer token set: enabled") }
        icon("Edit Docs").tap()
        text("Save MCP server").tap()
        icon("Refresh Docs").tap()
        // Saving the edit form without typing a token is expected to keep hasToken true.
        until { shown("Local, bearer token set: enabled") && state().agent.servers.single().hasToken }
        icon("Remove Docs").tap()
        text("Remove").tap()
        until { state().agent.servers.isEmpty() }
    }

    @Test fun skillsAddEditAndRemove() {
        open("Skills")
        inList(hasText("Add skill")).tap()
        text("Skill name").type("Summarize")
        text("Description").type("Short summaries")
        text("Instructions").type("Summarize in three lines.")
        text("Save skill").tap()
        until { state().agent.skills.isNotEmpty() }
        val skill = state().agent.skills.single()
        inList(hasText("manual / ${skill.directory}")).assertExists()
        // The skill lands on disk as SKILL.md inside its directory, with the instructions in it.
        assertTrue(File(skill.directory, "SKILL.md").readText().contains("Summarize in three lines."))
        icon("Edit Summarize").tap()
        text("Description").type("Very short summaries")
        text("Save skill").tap()
        until { state().agent.skills.single().description == "Very short summaries" }
        icon("Remove Summarize").tap()
        text("Remove").tap()
        // Removal must also delete the skill's directory, not just drop it from state.
        until { state().agent.skills.isEmpty() && !File(skill.directory).exists() }
    }

    @Test fun remindersAddCompleteAndDelete() {
        open("Reminders")
        val file = File(app.filesDir, "pocketmai/reminders.json")
        // The first switch on the tab turns reminder writes off; the wait confirms
        // remindersWriteEnabled is now false.
        rule.onAllNodes(isToggleable())[0].tap()
        until { !state().agent.remindersWriteEnabled }
        text("Add reminder").tap()
        text("Title").type("Water plants")
        // The last switch in the add form is the one the test expects to save the alert as
        // notification.
        rule.onAllNodes(isToggleable()).onLast().tap()
        text("Save").tap()
        until { shown("Water plants") }
        val saved = JSONObject(file.readText()).getJSONArray("reminders").getJSONObject(0)
        assertEquals("notification", saved.getString("alert"))
        // The shadow AlarmManager exposes the next alarm scheduled; dueAt is in seconds and the
        // trigger in milliseconds, so dueAt 120 must give 120000.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(saved.getLong("dueAt") * 1000, alarm.triggerAtTime)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // The third switch is the reminder's completed toggle; completion is read back from the
        // file, not the screen.
        rule.onAllNodes(isToggleable())[2].tap()
        until { JSONObject(file.readText()).getJSONArray("reminders").getJSONObject(0).getBoolean("completed") }
        text("Delete").tap()
        // The first Delete opens a confirmation; the last Delete match is its confirming button.
        rule.onAllNodesWithText("Delete").onLast().tap()
        until { !shown("Water plants") && JSONObject(file.readText()).getJSONArray("reminders").length() == 0 }
    }

    @Test fun exactAlarmButtonOpensItsSettingsPage() {
        open("Reminders")
        text("Exact alarm access is off").assertExists()
        text("Enable").tap()
        // The button starts the exact-alarm settings page for result; the shadow reports the
        // intent it started.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
    }

    @Test fun pebbleEnablePairApproveForgetAndPrompts() {
        open("Pebble")
        rule.onNode(isToggleable()).tap()
        text("Start Pairing").tap()
        // Waits for a six-character pairing code to be generated and shown.
        until { shown("Watch code: ${state().pebble.code}") && state().pebble.code.length == 6 }
        text("Approve Pairing").tap()
        until { state().pebble.paired }
        text("Forget Pebble").tap()
        until { shown("Start Pairing") }
        text("Add Prompt").tap()
        text("Watch label").type("Weather")
        text("Instructions").type("Say the weather.")
        text("Save Prompt").tap()
        until { state().pebble.prompts.size == 1 }
        text("Edit").tap()
        text("Remove").tap()
        until { state().pebble.prompts.isEmpty() }
    }

    @Test fun providerWithoutNameOrHttpUrlIsRefused() {
        open()
        inList(hasText("Add provider")).tap()
        text("Save provider").assertIsNotEnabled()
        text("Provider name").type("Home")
        text("Base URL").type("ftp://example.com")
        // A name alone is not enough: a base URL outside the http schemes keeps Save disabled.
        text("Save provider").assertIsNotEnabled()
    }

    @Test fun mcpUrlWithoutSchemeIsRefused() {
        open("MCP")
        inList(hasText("Add MCP server")).tap()
        text("Name").type("Docs")
        text("Server URL").type("example.com/mcp")
        text("Save MCP server").assertIsNotEnabled()
    }

    @Test fun reminderWithEmptyTitleIsRefused() {
        open("Reminders")
        text("Add reminder").tap()
        text("Title").type("   ")
        text("Save").assertIsNotEnabled()
    }

    @Test fun ninthPebblePromptIsRefused() {
        open("Pebble")
        // Eight prompts go in through the repository, each with an empty id so it is added as new.
        repeat(8) { send("pebblePrompt", "id" to "", "name" to "P$it", "text" to "Prompt $it") }
        text("Add Prompt").assertIsNotEnabled()
        // The ninth bypasses the disabled button; the repository refuses it with a message and the
        // count stays at eight.
        send("pebblePrompt", "id" to "", "name" to "P9", "text" to "One too many")
        until { shown("At most 8 favorite prompts fit on the watch.") }
        assertEquals(8, state().pebble.prompts.size)
    }

    @Test fun alarmFiringPostsTheOverdueReminder() {
        until { state().ready }
        // One reminder, due sixty seconds ago, with alert alarm and not completed, is written
        // straight into the reminders file.
        File(app.filesDir, "pocketmai/reminders.json").writeText(JSONObject().put("notificationsEnabled", true).put("reminders", JSONArray(listOf(
            JSONObject().put("id", "r1").put("title", "Call home").put("dueAt", Instant.now().epochSecond - 60).put("alert", "alarm").put("completed", false)
        ))).toString())
        // The broadcast reaches ReminderReceiver as a firing alarm would; the test expects it to
        // post the overdue reminder.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java))
        rule.waitForIdle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // android.title is the Notification.EXTRA_TITLE key; exactly one notification must carry
        // the reminder's title.
        assertEquals("Call home", posted.single().extras.getString("android.title"))
    }
}
