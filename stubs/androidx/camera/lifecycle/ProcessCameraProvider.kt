/*
 * Stand-in for CameraX's ProcessCameraProvider, not the real library: no machine here has a
 * camera, so binding starts a FileCamera (see androidx.camera.core.FileCamera) and unbindAll stops it.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FileCamera
import androidx.camera.core.UseCaseGroup
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<FileCamera>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera {
        val cam = FileCamera(group)
        synchronized(bound) { bound.add(cam) }
        cam.start()
        return cam
    }

    fun unbindAll() {
        synchronized(bound) {
            bound.forEach { it.stop() }
            bound.clear()
        }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
