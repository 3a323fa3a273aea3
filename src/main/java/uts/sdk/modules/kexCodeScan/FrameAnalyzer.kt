/*
 * Decodes live camera frames for CodeCaptureActivity on its worker thread. Each frame goes to the
 * activity's ML Kit scanner and is closed when the task completes, so the camera's keep-only-latest
 * strategy hands over the next frame only then. One decoded code completes at once; several stable
 * decoded codes freeze the frame for the user to tap one; no decoded code may trigger smart zoom
 * toward the largest candidate.
 */
package uts.sdk.modules.kexCodeScan

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Several codes must stay in view for this many frames in a row before the frame freezes.
 */
private const val FLAT_MULTI_STABLE_FRAMES = 3

internal class FrameAnalyzer(private val host: CodeCaptureActivity) : ImageAnalysis.Analyzer {

	override fun analyze(imageProxy: ImageProxy) {
		val image = imageProxy.image
		val scanner = host.barcodeScanner
		if (host.destroyed || host.captureDone || host.waitingUserPick || image == null || scanner == null) {
			imageProxy.close()
			return
		}
		val rotation = imageProxy.imageInfo.rotationDegrees
		val task = try {
			scanner.process(InputImage.fromMediaImage(image, rotation))
		} catch (_: Exception) {
			imageProxy.close()
			return
		}
		task.addOnSuccessListener { codes ->
			try {
				handleCodes(codes, imageProxy, image, rotation)
			} catch (_: Exception) { }
		}.addOnCompleteListener { imageProxy.close() }
	}

	private fun handleCodes(codes: List<Barcode>, imageProxy: ImageProxy, image: Image, rotation: Int) {
		if (host.destroyed || host.captureDone || host.waitingUserPick) return
		val decoded = codes.filter { SymbologyUtil.isDecodedText(it) }

		if (decoded.size == 1) {
			host.captureDone = true
			val code = decoded[0]
			val geo = code.boundingBox?.let { host.hitGeometry(it, image, rotation) }
			host.uiHandler.post {
				host.completeWithCode(code, geo)
				if (host.continuousOn) host.zoomToOne()
			}
			return
		}

		val located = decoded.filter { it.boundingBox != null }
		if (located.size >= 2) {
			host.needFlatMultiFrame = true
			host.flatMultiStableHits++
			if (host.flatMultiStableHits < FLAT_MULTI_STABLE_FRAMES) return
			host.flatMultiStableHits = 0
			host.waitingUserPick = true
			host.lastPickFromAlbum = false
			val still = uprightBitmap(image, rotation, imageProxy.cropRect)
			val crop = Rect(imageProxy.cropRect)
			host.uiHandler.post {
				if (host.destroyed || host.isFinishing) return@post
				host.multiPickLayer?.presentStillFrame(still, located, crop)
			}
			return
		}
		host.needFlatMultiFrame = false
		host.flatMultiStableHits = 0

		if (decoded.isNotEmpty() || !host.smartZoomOn || host.pinchActive || host.didSmartZoom || host.zoomCeiling <= 1f) return
		val box = codes.mapNotNull { it.boundingBox }.maxByOrNull { it.width() * it.height() } ?: return
		val uprightW = if (rotation == 90 || rotation == 270) image.height else image.width
		if (uprightW <= 0 || box.width() <= 0) return
		val share = box.width().toFloat() / uprightW
		if (share >= host.zoomTriggerFill) return
		host.didSmartZoom = true
		host.uiHandler.post {
			host.easeZoomToward(host.readLiveZoom() * host.idealFillRatio / share)
		}
	}

	/**
	 * Turns the YUV_420_888 frame (BT.601) into an upright Bitmap cut to the crop; the crop is in
	 * the coordinates of the upright frame, as the boxes are.
	 */
	private fun uprightBitmap(image: Image, rotation: Int, crop: Rect): Bitmap {
		val w = image.width
		val h = image.height
		val (yp, up, vp) = image.planes
		val px = IntArray(w * h)
		for (y in 0 until h) {
			for (x in 0 until w) {
				val l = (yp.buffer.get(y * yp.rowStride + x * yp.pixelStride).toInt() and 0xFF) - 16
				val u = (up.buffer.get(y / 2 * up.rowStride + x / 2 * up.pixelStride).toInt() and 0xFF) - 128
				val v = (vp.buffer.get(y / 2 * vp.rowStride + x / 2 * vp.pixelStride).toInt() and 0xFF) - 128
				val r = ((298 * l + 409 * v + 128) shr 8).coerceIn(0, 255)
				val g = ((298 * l - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
				val b = ((298 * l + 516 * u + 128) shr 8).coerceIn(0, 255)
				px[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
			}
		}
		var bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
		if (rotation != 0) {
			val m = Matrix()
			m.postRotate(rotation.toFloat())
			bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true)
		}
		val c = Rect(crop)
		if (!c.intersect(0, 0, bmp.width, bmp.height) || (c.width() == bmp.width && c.height() == bmp.height)) return bmp
		return Bitmap.createBitmap(bmp, c.left, c.top, c.width(), c.height())
	}
}
