/*
 * Stand-in for CameraX's use cases (androidx.camera.core), not the real library: no machine here
 * has a camera. FileCamera plays the camera and feeds these use cases.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.util.Rational
import android.util.Size
import java.util.concurrent.Executor

abstract class UseCase {
    abstract class Builder<T> {
        internal val captureOptions = HashMap<Any, Any?>()
    }
}

class Preview private constructor() : UseCase() {
    @Volatile internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    /** Receives each frame that the camera shows, zoom applied. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder : UseCase.Builder<Preview>() {
        fun build(): Preview = Preview()
    }
}

class ImageAnalysis private constructor(internal val targetResolution: Size?) : UseCase() {
    @Volatile internal var executor: Executor? = null
    @Volatile internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(imageProxy: ImageProxy)
    }

    /** Frames wait for the last one to be closed: only the latest picture is handed on. */
    class Builder : UseCase.Builder<ImageAnalysis>() {
        private var resolution: Size? = null

        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun setTargetResolution(size: Size): Builder {
            resolution = size
            return this
        }

        fun build(): ImageAnalysis = ImageAnalysis(resolution)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    val cropRect: Rect
    val width: Int
    val height: Int
    override fun close()
}

/** The visible part of the preview, as an aspect ratio. */
class ViewPort(val aspectRatio: Rational, val rotation: Int)

class UseCaseGroup private constructor(val useCases: List<UseCase>, val viewPort: ViewPort?) {
    class Builder {
        private val cases = ArrayList<UseCase>()
        private var port: ViewPort? = null

        fun addUseCase(useCase: UseCase): Builder {
            cases.add(useCase)
            return this
        }

        fun setViewPort(viewPort: ViewPort): Builder {
            port = viewPort
            return this
        }

        fun build(): UseCaseGroup = UseCaseGroup(cases.toList(), port)
    }
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}
