package org.garlanix.kotlin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (README): launches MainActivity with the stand-ins and saves a screenshot of
 * the first screen (native graphics: package-info.java). Also run with the tests, so the start itself is
 * checked.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.await(60_000) { rule.activity.repository.state.value.ready }
        rule.onNodeWithTextWait("Chats")
        // captureToImage() hangs under Robolectric, so the window's root view draws onto a canvas.
        val view = (rule.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/start.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $file")
    }
}
