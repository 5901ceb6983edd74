/*
 * Stand-in for CameraX's PreviewView (the camera is a device): shows the picture the stand-in
 * camera sees once the preview is bound.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun createSurfaceProvider() = Preview.SurfaceProvider { color -> setBackgroundColor(color) }
}
