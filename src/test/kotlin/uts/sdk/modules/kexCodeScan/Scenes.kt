package uts.sdk.modules.kexCodeScan

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import uts.sdk.example.KexHost
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A code to draw: its text, format, left/top and size in a 640x480 picture. */
class Code(val text: String, val x: Int, val y: Int, val w: Int, val h: Int = w, val format: BarcodeFormat = BarcodeFormat.QR_CODE)

/** Writes a white 640x480 PNG with the codes; corrupt scrambles the data area of each QR code. */
fun picture(vararg codes: Code, corrupt: Boolean = false): File {
	val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
	for (y in 0 until 480) for (x in 0 until 640) img.setRGB(x, y, 0xFFFFFF)
	for (c in codes) {
		val m = MultiFormatWriter().encode(c.text, c.format, c.w, c.h)
		for (y in 0 until m.height) for (x in 0 until m.width) {
			// The middle of the code: finder patterns stay, the data inside becomes stripes.
			val inner = corrupt && x in m.width / 3 until m.width * 2 / 3 && y in m.height / 4 until m.height * 3 / 4
			val dark = if (inner) (x / 2) % 2 == 0 else m.get(x, y)
			if (dark) img.setRGB(c.x + x, c.y + y, 0)
		}
	}
	return File.createTempFile("scene", ".png").also { ImageIO.write(img, "png", it); it.deleteOnExit() }
}

fun camera(vararg pictures: File) {
	System.setProperty("kex.camera", pictures.joinToString(",") { it.path })
}

/** Collects what the plug-in reports. */
class Calls {
	val success = ArrayList<CodeScanSuccess>()
	val fail = ArrayList<CodeScanFail>()
	val complete = ArrayList<Any>()
	val successAt = ArrayList<Long>()

	fun options(continuous: Boolean? = null, fromAlbum: Boolean? = null, formats: List<String>? = null) = CodeScanOptions(
		continuous = continuous,
		fromAlbum = fromAlbum,
		vibrate = false,
		formats = formats?.let { f -> io.dcloud.uts.UTSArray<String>().apply { f.forEach { push(it) } } },
		success = { success.add(it); successAt.add(System.currentTimeMillis()) },
		fail = { fail.add(it) },
		complete = { complete.add(it) }
	)
}

fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

inline fun <reified T : View> View.find(): List<T> = all().filterIsInstance<T>()

/** Taps the pick layer's mark of the code with this text, as a finger would. */
fun KexHost.tap(text: String) {
	val layer = screen!!.get().multiPickLayer!!
	for (y in 0 until layer.height step 4) for (x in 0 until layer.width step 4) {
		if (layer.pickHitAt(x.toFloat(), y.toFloat())?.rawValue != text) continue
		layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
		return
	}
	throw AssertionError("no mark for $text")
}
