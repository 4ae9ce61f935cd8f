/*
 * Wraps each fixed label or button text in a single Compose lambda, built once by
 * composableLambdaInstance and reused on every composition, since no block captures a value.
 * Tracking is off because each block shows only a constant string and reads no changing state.
 * Lambdas typed () -> Unit fit plain composable slots, and RowScope-receiver ones fit RowScope
 * content slots.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Every key in this object is a different literal, and composableLambdaInstance uses it to
 * identify the lambda's group.
 */
object ComposableSingletonsPebbleSettings {
    internal val enablePebbleLabel = composableLambdaInstance(
        key = 687901423,
        tracked = false,
        block = @Composable {
            Text("Enable Pebble")
        },
    ) as @Composable () -> Unit

    /**
     * The block ignores its RowScope argument, so the text shows the same in any row slot it
     * fills.
     */
    internal val forgetWatchButtonText = composableLambdaInstance(
        key = -120233850,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Forget Watch")
        },
    ) as @Composable RowScope.() -> Unit

    internal val confirmMatchingCodeButtonText = composableLambdaInstance(
        key = -2004172126,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Confirm Matching Code")
        },
    ) as @Composable RowScope.() -> Unit

    internal val startOverButtonText = composableLambdaInstance(
        key = -776376849,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Start Over")
        },
    ) as @Composable RowScope.() -> Unit

    internal val pairWatchButtonText = composableLambdaInstance(
        key = -913234494,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Pair a Watch")
        },
    ) as @Composable RowScope.() -> Unit

    internal val editButtonText = composableLambdaInstance(
        key = 1897726932,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Edit")
        },
    ) as @Composable RowScope.() -> Unit

    internal val addPromptButtonText = composableLambdaInstance(
        key = 1610632321,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Add Prompt")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * This one has no RowScope receiver, unlike the button texts around it, so it can only fill a
     * slot typed () -> Unit.
     */
    internal val nameLabel = composableLambdaInstance(
        key = -525426654,
        tracked = false,
        block = @Composable {
            Text("Name")
        },
    ) as @Composable () -> Unit

    internal val messageLabel = composableLambdaInstance(
        key = 1301382809,
        tracked = false,
        block = @Composable {
            Text("Message")
        },
    ) as @Composable () -> Unit

    internal val savePromptButtonText = composableLambdaInstance(
        key = 504441976,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Save Prompt")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Adding a text here means a new val with its own unused key and a cast to the slot's exact
     * function type.
     */
    internal val deletePromptButtonText = composableLambdaInstance(
        key = -483950624,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Delete Prompt")
        },
    ) as @Composable RowScope.() -> Unit
}
