package org.garlanix.kotlin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString

/** Test helpers shared by the area tests: waiting on the engine's answers and moving around. */
val MainActivity.repository get() = (application as MaiApplication).repository

/**
 * Waits for a condition while the main looper runs. Compose's waitUntil only sleeps, and under
 * Robolectric the engine's answers reach the app through the paused main looper.
 */
fun ComposeTestRule.await(timeout: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition still not met after $timeout ms in\n" + onAllNodes(isRoot()).printToString() }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.onNodeWithTextWait(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    apply { await(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
        .onAllNodesWithText(text, substring)[0]

/** Waits until the engine is ready, then opens a bottom-bar destination by its label. */
fun AndroidComposeTestRule<*, MainActivity>.open(destination: Destination) {
    await(60_000) { activity.repository.state.value.ready }
    // The bar's item is the clickable node with the label; a screen title may carry it too.
    onAllNodes(hasText(destination.label) and hasClickAction())[0].performClick()
    waitForIdle()
}
