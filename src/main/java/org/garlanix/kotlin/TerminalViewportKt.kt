/*
 * Hosts the Compose Terminal for one shell session inside a TerminalTouchLayout, so pinch and
 * swipe gestures are handled at the View level around it. The font size is pinned by passing it as
 * the initial, minimum and maximum size, so zoom is reported outward through onZoom and
 * onZoomFinished instead of the terminal rescaling itself. Each swipe key goes to the session
 * emulator with the current modifier mask, and transient modifiers are cleared afterwards.
 */
package org.garlanix.kotlin

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView
import org.talrelix.terminal.Terminal

@Composable
fun TerminalViewport(
    session: TerminalSessions.ShellSession,
    fontSize: TextUnit,
    modifier: Modifier,
    swipeKeys: Boolean,
    onZoom: (Float) -> Unit,
    onZoomFinished: () -> Unit,
) {
    val context = rememberCompositionContext()
    // These updated-state holders let the View-side callbacks call the latest lambdas without the
    // layout being rebuilt.
    val currentZoom = rememberUpdatedState(onZoom)
    val currentFinished = rememberUpdatedState(onZoomFinished)
    // The content is held in state, so a new fontSize or input setting recomposes the inner
    // ComposeView instead of recreating the view.
    val content = rememberUpdatedState<@Composable () -> Unit> {
        Terminal(
            session.emulator,
            initialFontSize = fontSize,
            minFontSize = fontSize,
            maxFontSize = fontSize,
            allowKeyboardInput = session.canInput,
            modifierManager = session.modifiers,
        )
    }
    // The factory runs once to build the layout; the update block runs on recomposition and copies
    // the current swipeKeys flag into that same layout.
    AndroidView(
        remember(currentZoom, currentFinished, session, context, content) {
            { nativeContext: Context ->
                TerminalTouchLayout(
                    nativeContext,
                    { scale -> currentZoom.value(scale) },
                    { currentFinished.value() },
                ) { key ->
                    session.emulator.dispatchKey(session.modifiers.mask(), key)
                    // Clearing here limits transient modifiers to the single key just sent.
                    session.modifiers.clearTransients()
                }.also { layout ->
                    layout.addView(
                        ComposeView(nativeContext).apply {
                            // Parenting the inner composition to the outer one carries
                            // CompositionLocals and invalidation across the View boundary.
                            setParentCompositionContext(context)
                            setContent { content.value() }
                        },
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
            }
        },
        modifier.clipToBounds(),
        remember(swipeKeys) {
            { layout: TerminalTouchLayout ->
                layout.swipeKeys = swipeKeys
            }
        },
    )
}
