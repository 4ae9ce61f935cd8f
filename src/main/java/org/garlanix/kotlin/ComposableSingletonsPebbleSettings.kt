package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared, capture-free label lambdas for the Pebble settings screen. Each is created once here and
 * reused rather than rebuilt per composition.
 */
object ComposableSingletonsPebbleSettings {
    /**
     * Every key in this object is distinct. Keep new keys distinct too, so each lambda keeps its
     * own group identity.
     */
    internal val `lambda$687901423` = composableLambdaInstance(
        key = 687901423,
        tracked = false,
        block = @Composable {
            Text("Enable Pebble")
        },
    ) as @Composable () -> Unit

    /**
     * The RowScope argument is unused. The cast to a RowScope receiver is what lets this label
     * fill a row-scoped content slot.
     */
    internal val `lambda$_120233850` = composableLambdaInstance(
        key = -120233850,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Forget Watch")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_2004172126` = composableLambdaInstance(
        key = -2004172126,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Confirm Matching Code")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_776376849` = composableLambdaInstance(
        key = -776376849,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Start Over")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_913234494` = composableLambdaInstance(
        key = -913234494,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Pair a Watch")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1897726932` = composableLambdaInstance(
        key = 1897726932,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Edit")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1610632321` = composableLambdaInstance(
        key = 1610632321,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Add Prompt")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Plain () -> Unit with no row receiver, unlike the RowScope labels around it. Changing the
     * type changes which slots accept it.
     */
    internal val `lambda$_525426654` = composableLambdaInstance(
        key = -525426654,
        tracked = false,
        block = @Composable {
            Text("Name")
        },
    ) as @Composable () -> Unit

    internal val `lambda$1301382809` = composableLambdaInstance(
        key = 1301382809,
        tracked = false,
        block = @Composable {
            Text("Message")
        },
    ) as @Composable () -> Unit

    internal val `lambda$504441976` = composableLambdaInstance(
        key = 504441976,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Save Prompt")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_483950624` = composableLambdaInstance(
        key = -483950624,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Delete Prompt")
        },
    ) as @Composable RowScope.() -> Unit
}
