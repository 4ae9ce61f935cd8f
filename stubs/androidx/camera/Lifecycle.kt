/* Stand-in for CameraX's ProcessCameraProvider (see Camera.kt): a machine without cameras. */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    /**
     * Gives false for every selector, unlike CameraX, which reports whether the device has a
     * camera that the selector can pick.
     */
    fun hasCamera(selector: CameraSelector) = false

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        throw IllegalArgumentException("No camera is available on this device")

    fun unbind(vararg useCases: UseCase) {}

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = object : ListenableFuture<ProcessCameraProvider> {
            override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun get() = provider
            override fun get(timeout: Long, unit: TimeUnit) = provider
        }
    }
}
