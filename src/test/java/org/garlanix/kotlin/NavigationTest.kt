/*
 * Opens four destinations in turn through a Compose test rule on MainActivity and, after each
 * switch, waits until a text belonging to that destination's screen is shown before moving on.
 */
package org.garlanix.kotlin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensEachDestination() {
        rule.open(Destination.Hosts)
        rule.onNodeWithTextWait("On this device")
        rule.open(Destination.Apps)
        rule.onNodeWithTextWait("Web Apps")
        rule.open(Destination.Settings)
        rule.onNodeWithTextWait("Make it yours")
        rule.open(Destination.Chats)
        rule.onNodeWithTextWait("Search chats")
    }
}
