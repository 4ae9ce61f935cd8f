/*
 * Stand-in for the Terminal composable of the terminal emulator library org.talrelix.terminal
 * (see TerminalEmulator.kt): the emulator's text in a scrolling monospace view, and a text field
 * whose typed text goes to the emulator as key input.
 */
package org.talrelix.terminal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun Terminal(
    emulator: TerminalEmulator,
    modifier: Modifier = Modifier,
    initialFontSize: TextUnit = 14.sp,
    minFontSize: TextUnit = initialFontSize,
    maxFontSize: TextUnit = initialFontSize,
    allowKeyboardInput: Boolean = true,
    modifierManager: ModifierManager? = null,
) {
    val size = initialFontSize.value.coerceIn(minFontSize.value, maxFontSize.value).sp
    val scroll = rememberScrollState()
    // Follows the newest output, like a terminal does.
    LaunchedEffect(emulator.text) { scroll.scrollTo(scroll.maxValue) }
    Column(modifier.fillMaxSize()) {
        Text(
            emulator.text, Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll)
                .semantics { contentDescription = "Terminal output" },
            fontFamily = FontFamily.Monospace, fontSize = size,
        )
        if (allowKeyboardInput) {
            // Holds one space only: what is added after it is typed into the emulator at once,
            // and deleting the space is a backspace.
            BasicTextField(
                TextFieldValue(" ", TextRange(1)),
                { emulator.type(if (it.text.isEmpty()) "\u007f" else it.text.drop(1), modifierManager) },
                Modifier.fillMaxWidth().semantics { contentDescription = "Terminal input" },
                textStyle = TextStyle(color = LocalContentColor.current, fontFamily = FontFamily.Monospace, fontSize = size),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { emulator.type("\n", modifierManager) }),
                singleLine = true,
            )
        }
    }
}
