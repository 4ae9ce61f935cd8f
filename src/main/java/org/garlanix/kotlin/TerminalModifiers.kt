/*
 * Holds Ctrl and Alt toggles as Compose state and answers the modifier queries from them, while
 * shift is never reported.
 */
package org.garlanix.kotlin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.talrelix.terminal.ModifierManager

class TerminalModifiers : ModifierManager {

    var control by mutableStateOf(false)
    var alt by mutableStateOf(false)

    override fun isCtrlActive(): Boolean = control
    override fun isAltActive(): Boolean = alt
    override fun isShiftActive(): Boolean = false

    override fun clearTransients() {
        control = false
        alt = false
    }

    /**
     * Alt adds 2 and Ctrl adds 4, so both together give 6.
     */
    fun mask(): Int = (if (alt) 2 else 0) or (if (control) 4 else 0)
}
