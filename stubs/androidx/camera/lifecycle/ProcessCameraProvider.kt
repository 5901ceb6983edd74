/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera is a device), with the members this app
 * calls: binding marks the use cases bound and starts the preview.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun unbindAll() {
        bound.forEach { it.isBound = false }
        bound.clear()
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?) {
        useCases.filterNotNull().forEach { useCase ->
            useCase.isBound = true
            bound += useCase
            (useCase as? Preview)?.surfaceProvider?.onSurfaceRequested(UseCase.SCENE_COLOR)
        }
    }

    companion object {
        private val provider by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(provider) }
    }
}
