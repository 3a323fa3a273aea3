/*
 * Stand-in for CameraX's Camera2Interop, not the real library: no machine here has a camera, so
 * the capture request options are only recorded on the use case builder.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.UseCase

class Camera2Interop {
    class Extender<T>(private val builder: UseCase.Builder<T>) {
        fun <V> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V): Extender<T> {
            builder.captureOptions[key] = value
            return this
        }
    }
}
