package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared label and icon lambdas for the host QR scanner. Each captures nothing, so one instance is
 * built once and reused on every composition. Named without the `$` the Compose compiler gives its
 * own singletons class for HostQrScanner.kt, so the two do not clash.
 */
object ComposableSingletonsHostQrScannerKt {
    /**
     * tracked = false because the block reads no changing state, so it needs no recomposition
     * tracking.
     */
    internal val scanHostQrTitle = composableLambdaInstance(
        key = 1717470181,
        tracked = false,
        block = @Composable {
            Text("Scan host QR")
        },
    ) as @Composable () -> Unit

    internal val backToHostSetupIcon = composableLambdaInstance(
        key = -756274043,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Back to host setup",
            )
        },
    ) as @Composable () -> Unit

    /**
     * The RowScope parameter is ignored. The receiver type only lets this lambda fill a RowScope
     * content slot.
     */
    internal val allowCameraText = composableLambdaInstance(
        key = -1837700769,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Allow camera")
        },
    ) as @Composable RowScope.() -> Unit

    internal val pasteLinkInsteadText = composableLambdaInstance(
        key = -1523034556,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Paste a link instead")
        },
    ) as @Composable RowScope.() -> Unit
}
