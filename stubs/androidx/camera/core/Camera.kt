/*
 * Stand-in for CameraX's core use cases (the camera is a device; CameraX is served only at
 * versions this build's aapt can't link), with the members this app calls. A bound ImageCapture
 * "takes" a plain image of its target aspect ratio and writes it as a JPEG file, as a camera would.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.util.concurrent.Executor

object AspectRatio {
    const val RATIO_4_3 = 0
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** A use case bound to the camera by ProcessCameraProvider. */
abstract class UseCase {
    var isBound = false
        internal set

    companion object {
        /** The plain colour the stand-in camera sees. */
        @JvmField
        val SCENE_COLOR = Color.rgb(120, 180, 230)
    }
}

class Preview private constructor() : UseCase() {
    /** Receives the camera's picture once the preview is bound. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(color: Int)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    class OutputFileResults(val savedFile: File)

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class Builder {
        /** RATIO_4_3 is the only ratio there is here, and the picture always has it. */
        fun setTargetAspectRatio(aspectRatio: Int) = this

        fun build() = ImageCapture()
    }

    /** Writes the picture (portrait, 3:4) to the options' file, then reports on executor. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (!isBound) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a valid Camera", null)) }
            return
        }
        try {
            val picture = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888)
            picture.eraseColor(SCENE_COLOR)
            options.file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            executor.execute { callback.onImageSaved(OutputFileResults(options.file)) }
        } catch (e: Exception) {
            executor.execute { callback.onError(ImageCaptureException("Cannot save capture result to specified location", e)) }
        }
    }
}
