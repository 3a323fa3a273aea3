/*
 * Stand-in for the camera device behind CameraX (androidx.camera.core), not the real library: no
 * machine here has a camera. FileCamera plays one: its picture is the image files listed,
 * comma-separated, in the system property kex.camera, each shown for about a second in turn,
 * looping. Frames go to the preview and, as YUV_420_888 Images, to the analyzer on its executor,
 * one at a time (the next comes after the last is closed). Zoom crops the centre 1/ratio of the
 * picture; the torch state is kept.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unlike CameraX, this stub's zoom state has no minZoomRatio or linearZoom, and its maximum is
 * fixed at MAX_ZOOM. A zoom ratio out of range is clamped into 1..MAX_ZOOM and the future
 * succeeds, where CameraX fails the future with IllegalArgumentException. hasFlashUnit is true for
 * every camera. Each frame's rotationDegrees is 0.
 */
interface ZoomState {
    val zoomRatio: Float
    val maxZoomRatio: Float
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
    fun hasFlashUnit(): Boolean
}

interface CameraControl {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

internal class FileCamera(group: UseCaseGroup) : Camera, CameraControl, CameraInfo {
    private data class Zoom(override val zoomRatio: Float, override val maxZoomRatio: Float) : ZoomState

    private class Picture(val pixels: IntArray, val width: Int, val height: Int)

    private val preview = group.useCases.filterIsInstance<Preview>().firstOrNull()
    private val analysis = group.useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    private val viewPort = group.viewPort
    private val pictures = loadPictures()
    private val zoom = MutableLiveData<ZoomState>(Zoom(1f, MAX_ZOOM))
    @Volatile private var zoomRatio = 1f
    @Volatile private var running = true
    @Volatile var torchOn = false
        private set
    private val frameOut = AtomicBoolean(false)
    private val thread = Thread({ run() }, "kex-camera").apply { isDaemon = true }

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val zoomState: LiveData<ZoomState> get() = zoom

    override fun hasFlashUnit(): Boolean = true

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        zoomRatio = ratio.coerceIn(1f, MAX_ZOOM)
        val state = Zoom(zoomRatio, MAX_ZOOM)
        if (Looper.myLooper() == Looper.getMainLooper()) zoom.value = state else zoom.postValue(state)
        return done()
    }

    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        torchOn = torch
        return done()
    }

    fun start() = thread.start()

    fun stop() {
        running = false
    }

    private fun done(): ListenableFuture<Void?> = ResolvableFuture.create<Void?>().apply { set(null) }

    private fun loadPictures(): List<Picture> {
        val files = (System.getProperty("kex.camera") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val out = files.mapNotNull { path ->
            BitmapFactory.decodeFile(path)?.let { bmp ->
                val px = IntArray(bmp.width * bmp.height)
                bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                Picture(px, bmp.width, bmp.height)
            }
        }
        // Nothing to show: the camera sees a dark scene.
        return out.ifEmpty { listOf(Picture(IntArray(640 * 480) { 0xFF000000.toInt() }, 640, 480)) }
    }

    private fun run() {
        val start = System.currentTimeMillis()
        while (running) {
            val pic = pictures[(((System.currentTimeMillis() - start) / 1000) % pictures.size).toInt()]
            val frame = zoomed(pic)
            preview?.surfaceProvider?.onFrame(Bitmap.createBitmap(frame, pic.width, pic.height, Bitmap.Config.ARGB_8888))
            val a = analysis
            val executor = a?.executor
            val analyzer = a?.analyzer
            if (executor != null && analyzer != null && frameOut.compareAndSet(false, true)) {
                val proxy = FrameProxy(YuvImage(frame, pic.width, pic.height), cropFor(pic.width, pic.height)) { frameOut.set(false) }
                try {
                    executor.execute { analyzer.analyze(proxy) }
                } catch (e: Exception) {
                    frameOut.set(false)
                }
            }
            try { Thread.sleep(FRAME_MS) } catch (e: InterruptedException) { return }
        }
    }

    /** The centre 1/zoom of the picture, scaled back to the picture's size. */
    private fun zoomed(pic: Picture): IntArray {
        val r = zoomRatio
        if (r <= 1f) return pic.pixels.copyOf()
        val w = pic.width
        val h = pic.height
        val out = IntArray(w * h)
        val x0 = (w - w / r) / 2f
        val y0 = (h - h / r) / 2f
        for (y in 0 until h) {
            val sy = (y0 + y / r).toInt().coerceIn(0, h - 1)
            for (x in 0 until w) {
                out[y * w + x] = pic.pixels[sy * w + (x0 + x / r).toInt().coerceIn(0, w - 1)]
            }
        }
        return out
    }

    /** The largest centred rectangle with the view port's aspect ratio; the whole frame without one. */
    private fun cropFor(w: Int, h: Int): Rect {
        val port = viewPort ?: return Rect(0, 0, w, h)
        val aspect = port.aspectRatio.toFloat()
        if (aspect <= 0f) return Rect(0, 0, w, h)
        return if (w.toFloat() / h > aspect) {
            val cw = (h * aspect).toInt()
            Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h)
        } else {
            val ch = (w / aspect).toInt()
            Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch)
        }
    }

    private class FrameProxy(
        override val image: Image,
        override val cropRect: Rect,
        private val onClose: () -> Unit
    ) : ImageProxy {
        private val closed = AtomicBoolean(false)
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees: Int = 0
        }
        override val width: Int get() = image.width
        override val height: Int get() = image.height

        override fun close() {
            if (closed.compareAndSet(false, true)) {
                image.close()
                onClose()
            }
        }
    }

    /** A YUV_420_888 image (BT.601) made from ARGB pixels. */
    private class YuvImage(argb: IntArray, private val w: Int, private val h: Int) : Image() {
        private val planes: Array<Plane>
        private val stamp = System.nanoTime()

        init {
            val cw = (w + 1) / 2
            val ch = (h + 1) / 2
            val y = ByteArray(w * h)
            val u = ByteArray(cw * ch)
            val v = ByteArray(cw * ch)
            for (i in argb.indices) {
                val p = argb[i]
                val r = p shr 16 and 0xFF
                val g = p shr 8 and 0xFF
                val b = p and 0xFF
                y[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                val px = i % w
                val py = i / w
                if (px % 2 == 0 && py % 2 == 0) {
                    val c = (py / 2) * cw + px / 2
                    u[c] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    v[c] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
            planes = arrayOf(YuvPlane(y, w), YuvPlane(u, cw), YuvPlane(v, cw))
        }

        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getWidth(): Int = w
        override fun getHeight(): Int = h
        override fun getTimestamp(): Long = stamp
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Plane> = planes
        /**
         * On Android, Image.close releases the image's buffers, and later reads throw
         * IllegalStateException; here close does nothing, so the planes stay readable after the
         * proxy is closed.
         */
        override fun close() {}
    }

    private class YuvPlane(private val data: ByteArray, private val stride: Int) : Image.Plane() {
        override fun getRowStride(): Int = stride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }

    companion object {
        const val MAX_ZOOM = 8f
        const val FRAME_MS = 33L
    }
}
