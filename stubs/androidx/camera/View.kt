/* Stand-in for CameraX's PreviewView (see Camera.kt): a plain view that no camera draws into. */
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE
    val surfaceProvider = Preview.SurfaceProvider {}
}
