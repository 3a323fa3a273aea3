/*
 * Stand-in for ML Kit's barcode scanner, not the real library (its decoder is native code that
 * cannot load on a JVM): it decodes with ZXing, finds every code of the asked formats in the image,
 * with boxes in the upright image, and with enableAllPotentialBarcodes also returns a QR code that
 * ZXing locates but cannot read, with a null rawValue.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.detector.Detector
import com.google.zxing.qrcode.detector.FinderPattern

/**
 * Unlike ML Kit, which decodes in the background, process runs ZXing on the calling thread and
 * returns a Task that is already finished. Boxes are built from ZXing's result points, so a
 * one-dimensional code's box can be a single scan row with almost no height, unlike ML Kit's box
 * around the whole code.
 */
class BarcodeScannerOptions private constructor(val formats: Int, val allPotentialBarcodes: Boolean) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS
        private var potential = false

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { acc, f -> acc or f }
            return this
        }

        fun enableAllPotentialBarcodes(): Builder {
            potential = true
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats, potential)
    }
}

interface BarcodeScanner : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options)
}

private val FORMATS = mapOf(
    Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
    Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
    Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
    Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
    Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
    Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
    Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
    Barcode.FORMAT_ITF to BarcodeFormat.ITF,
    Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
    Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
    Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
    Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
    Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
)

private class ZxingBarcodeScanner(private val options: BarcodeScannerOptions) : BarcodeScanner {
    @Volatile private var closed = false
    private val wanted = FORMATS.filterKeys { options.formats == Barcode.FORMAT_ALL_FORMATS || options.formats and it != 0 }
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to wanted.values.toList(),
        DecodeHintType.TRY_HARDER to true
    )

    override fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("BarcodeScanner is closed"))
        return try {
            Tasks.forResult(scan(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    override fun close() {
        closed = true
    }

    private fun scan(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val found = ArrayList<Barcode>()
        val seen = HashSet<String>()
        fun add(text: String, fmt: BarcodeFormat, points: Array<ResultPoint?>?) {
            val code = FORMATS.entries.firstOrNull { it.value == fmt }?.key ?: return
            if (code !in wanted) return
            val box = boxOf(points)
            if (seen.add("$text@${box?.centerX()?.div(8)},${box?.centerY()?.div(8)}")) found.add(Barcode(text, code, box))
        }
        if (BarcodeFormat.QR_CODE in wanted.values) {
            try {
                QRCodeMultiReader().decodeMultiple(bitmap, hints).forEach { add(it.text, it.barcodeFormat, it.resultPoints) }
            } catch (_: NotFoundException) { }
        }
        try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap, hints)
                .forEach { r -> if (found.none { it.rawValue == r.text && it.format == Barcode.FORMAT_QR_CODE }) add(r.text, r.barcodeFormat, r.resultPoints) }
        } catch (_: NotFoundException) { }
        if (found.isEmpty() && options.allPotentialBarcodes && Barcode.FORMAT_QR_CODE in wanted) {
            try {
                val located = Detector(bitmap.blackMatrix).detect(hints)
                found.add(Barcode(null, Barcode.FORMAT_QR_CODE, boxOf(located.points)))
            } catch (_: Exception) { }
        }
        return found
    }

    /** The box around the result points; QR finder pattern centres are widened by their half size. */
    private fun boxOf(points: Array<ResultPoint?>?): Rect? {
        val pts = points?.filterNotNull()?.takeIf { it.isNotEmpty() } ?: return null
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (p in pts) {
            val pad = if (p is FinderPattern) p.estimatedModuleSize * 3.5f else 0f
            l = minOf(l, p.x - pad); t = minOf(t, p.y - pad)
            r = maxOf(r, p.x + pad); b = maxOf(b, p.y + pad)
        }
        return Rect(l.toInt(), t.toInt(), Math.ceil(r.toDouble()).toInt(), Math.ceil(b.toDouble()).toInt())
    }
}
