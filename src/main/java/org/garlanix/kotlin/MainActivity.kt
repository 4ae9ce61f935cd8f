/*
 * Hosts the Compose UI. It builds a theme from a stored preference, gets the view model, collects
 * its state, draft and attachments flows, and passes them to PocketMaiApp. A connect deep link
 * from the launch intent or a later intent is held in invitation until the UI clears it through
 * its callback. The keep-screen-on window flag follows state.awake.
 */
package org.garlanix.kotlin

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
  // Pending connect deep link, or empty when there is none
  private var invitation by mutableStateOf("")
  /**
   * Reminder notifications are refreshed with the application context each time the activity
   * resumes.
   */
  override fun onResume() { super.onResume(); ReminderNotifications.refresh(applicationContext) }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Only a data URI that starts with the connect prefix is kept. Any other link, or no data,
    // gives the empty string, which means no invitation is pending.
    invitation = intent.dataString?.takeIf { it.startsWith("pmai-acp://connect/") }.orEmpty()
    setContent {
      val prefs = remember { getSharedPreferences("appearance", MODE_PRIVATE) }
      // The stored theme is read once and remembered. A missing value falls back to "system".
      val themeMode = remember { mutableStateOf(prefs.getString("theme", "system") ?: "system") }
      // Any value other than "dark" or "light" follows the system setting.
      val dark = when (themeMode.value) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
      // Android 12 (S) and later use dynamic colour schemes. Older versions use fixed schemes that
      // set only the primary colour.
      val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) if (dark) dynamicDarkColorScheme(this) else dynamicLightColorScheme(this) else if (dark) darkColorScheme(primary = Color(0xFFB6C4FF)) else lightColorScheme(primary = Color(0xFF455CA8))
      MaterialTheme(colorScheme = colors) {
        val model: MaiViewModel = viewModel()
        val state by model.state.collectAsStateWithLifecycle()
        // Keyed on awake, so the effect runs again whenever awake flips. onDispose clears the flag
        // so it never outlives the composition.
        DisposableEffect(state.awake) {
          if (state.awake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
        val draft by model.draft.collectAsStateWithLifecycle()
        val attachments by model.attachments.collectAsStateWithLifecycle()
        // The theme callback updates the remembered state, which recomposes at once, and saves the
        // choice with apply(). The trailing lambda clears invitation once the UI has handled it.
        PocketMaiApp(state, draft, attachments, model, themeMode.value, { themeMode.value = it; prefs.edit().putString("theme", it).apply() }, invitation) { invitation = "" }
      }
    }
  }
  /**
   * Replaces any pending invitation. A new intent without a matching link clears it.
   */
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); invitation = intent.dataString?.takeIf { it.startsWith("pmai-acp://connect/") }.orEmpty() }
  /**
   * Terminals are persisted before the superclass onStop runs.
   */
  override fun onStop() { (application as MaiApplication).repository.terminals.persist(); super.onStop() }
}
