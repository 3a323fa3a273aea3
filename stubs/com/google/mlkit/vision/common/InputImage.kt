/*
 * Stand-in for ML Kit's InputImage, not the real library (ML Kit's decoder is native code that
 * cannot load on a JVM): it keeps the upright luminance of the image for the ZXing-based scanner.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(
    /** Upright luminance, one byte per pixel, row by row. */
    val luminance: ByteArray,
    val width: Int,
    val height: Int
) {
    companion object {
        /** From the Y plane of a YUV_420_888 image, turned upright by the given rotation. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buf = plane.buffer
            val y = ByteArray(w * h)
            for (row in 0 until h) {
                for (col in 0 until w) y[row * w + col] = buf.get(row * plane.rowStride + col * plane.pixelStride)
            }
            return upright(y, w, h, rotationDegrees)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val px = IntArray(w * h)
            bitmap.getPixels(px, 0, w, 0, 0, w, h)
            val y = ByteArray(w * h) { i ->
                val p = px[i]
                (((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000).toByte()
            }
            return upright(y, w, h, rotationDegrees)
        }

        /** Rotates clockwise by 0, 90, 180 or 270 degrees. */
        private fun upright(y: ByteArray, w: Int, h: Int, rotation: Int): InputImage {
            return when (rotation) {
                90 -> InputImage(ByteArray(w * h) { i -> y[(h - 1 - i % h) * w + i / h] }, h, w)
                180 -> InputImage(ByteArray(w * h) { i -> y[w * h - 1 - i] }, w, h)
                270 -> InputImage(ByteArray(w * h) { i -> y[(i % h) * w + (w - 1 - i / h)] }, h, w)
                else -> InputImage(y, w, h)
            }
        }
    }
}
