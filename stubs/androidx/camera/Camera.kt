/*
 * Stand-in for CameraX (androidx.camera core, lifecycle and view), which no registry here serves.
 * It has only the members HostQrScanner calls. The camera is a device this machine lacks: the
 * provider reports no camera and binding fails, so the scanner shows its own error path.
 */
package androidx.camera.core

import android.content.Context
import android.media.Image
import java.util.concurrent.Executor

interface CameraInfo { fun hasFlashUnit(): Boolean }
interface CameraControl { fun enableTorch(torch: Boolean) }
interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

class CameraSelector private constructor(val facing: Int) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(1)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(0)
    }
}

abstract class UseCase

interface ImageInfo { val rotationDegrees: Int }
interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
}

class ImageAnalysis private constructor() : UseCase() {
    private var analyzer: Analyzer? = null

    fun interface Analyzer { fun analyze(image: ImageProxy) }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = analyzer }
    fun clearAnalyzer() { analyzer = null }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested(context: Context) }

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder { fun build() = Preview() }
}
