/*
 * Stand-in for CameraX's PreviewView, not the real library: it draws the frame that the camera
 * stand-in currently shows (zoom applied), scaled as its scaleType says (FILL_CENTER: cover the
 * view, centred).
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.Rational
import android.view.View
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import kotlin.math.max

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType: ScaleType = ScaleType.FILL_CENTER

    @Volatile private var frame: Bitmap? = null

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { bmp ->
        post {
            frame = bmp
            invalidate()
        }
    }

    /** Null until the view has a size. */
    val viewPort: ViewPort?
        get() = if (width > 0 && height > 0) ViewPort(Rational(width, height), display?.rotation ?: 0) else null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = frame ?: return
        val scale = max(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        val w = (bmp.width * scale).toInt()
        val h = (bmp.height * scale).toInt()
        val left = (width - w) / 2
        val top = (height - h) / 2
        canvas.drawBitmap(bmp, null, Rect(left, top, left + w, top + h), null)
    }
}
