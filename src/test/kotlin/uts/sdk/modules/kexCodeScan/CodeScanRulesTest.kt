/*
 * Checks single rules apart from full flows: symbology name mapping, the upright geometry of a
 * hit, how the result hook turns each kind of Activity result into a callback, the extras of the
 * launch Intent, and the repeat gap in continuous mode. The hook and extra tests call openCodeScan
 * and drive UTSAndroid.dispatchActivityResult by hand. The last test runs the camera through
 * KexHost.
 */
package uts.sdk.modules.kexCodeScan

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.media.Image
import com.google.mlkit.vision.barcode.common.Barcode
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.example.KexHost

@RunWith(RobolectricTestRunner::class)
class CodeScanRulesTest {
	private val calls = Calls()

	@After
	fun clearCamera() {
		// Clears the picture list so it does not reach the next test's camera.
		System.clearProperty("kex.camera")
	}

	@Test
	fun symbologyNamesRoundTrip() {
		val names = listOf("CODE_128", "CODE_39", "CODE_93", "CODABAR", "DATA_MATRIX", "EAN_13", "EAN_8", "ITF",
			"QR_CODE", "UPC_A", "UPC_E", "PDF417", "AZTEC")
		// The " , " separator checks that names are trimmed; the order of the names is kept.
		val formats = SymbologyUtil.parseFormatList(names.joinToString(" , "))
		assertEquals(names, formats.map { SymbologyUtil.nameOf(it) })
		assertEquals(13, formats.distinct().size)
		// Unknown names are skipped, and an empty or all-unknown list falls back to
		// FORMAT_ALL_FORMATS alone.
		assertArrayEquals(intArrayOf(Barcode.FORMAT_QR_CODE), SymbologyUtil.parseFormatList("BOGUS, QR_CODE"))
		assertArrayEquals(intArrayOf(Barcode.FORMAT_ALL_FORMATS), SymbologyUtil.parseFormatList(""))
		assertArrayEquals(intArrayOf(Barcode.FORMAT_ALL_FORMATS), SymbologyUtil.parseFormatList("BOGUS"))
		assertEquals("UNKNOWN", SymbologyUtil.nameOf(Barcode.FORMAT_ALL_FORMATS))
		assertTrue(SymbologyUtil.isDecodedText(Barcode("x", Barcode.FORMAT_QR_CODE, null)))
		assertFalse(SymbologyUtil.isDecodedText(Barcode("", Barcode.FORMAT_QR_CODE, null)))
		// A located code with no text counts as not decoded.
		assertFalse(SymbologyUtil.isDecodedText(Barcode(null, Barcode.FORMAT_QR_CODE, Rect(0, 0, 9, 9))))
	}

	@Test
	fun hitGeometrySwapsSidesAt90And270AndRejectsOutsideCentres() {
		val act = Robolectric.buildActivity(CodeCaptureActivity::class.java, Intent()).create().get()
		val frame = frame(640, 480)
		// At 90 degrees the upright frame is 480 wide and 640 tall. The box centre (240, 320)
		// normalises to (0.5, 0.5), and the sizes come back swapped.
		assertEquals(CodeCaptureActivity.HitGeometry(0.5f, 0.5f, 480, 640), act.hitGeometry(Rect(200, 280, 280, 360), frame, 90))
		assertEquals(CodeCaptureActivity.HitGeometry(0.5f, 0.5f, 480, 640), act.hitGeometry(Rect(200, 280, 280, 360), frame, 270))
		// At 0 degrees the centre (160, 240) of the 640 by 480 frame gives 160 / 640 = 0.25 and
		// 240 / 480 = 0.5.
		assertEquals(CodeCaptureActivity.HitGeometry(0.25f, 0.5f, 640, 480), act.hitGeometry(Rect(120, 200, 200, 280), frame, 0))
		// At 90 degrees the centre x of 650 lies beyond the upright width of 480, so there is no
		// geometry.
		assertNull(act.hitGeometry(Rect(600, 200, 700, 280), frame, 90))
		// A frame of zero width also gives null.
		assertNull(act.hitGeometry(Rect(0, 0, 10, 10), frame(0, 480), 0))
	}

	/**
	 * An Image that gives only a size; every other member returns zero or is empty.
	 */
	private fun frame(w: Int, h: Int) = object : Image() {
		override fun getFormat() = 0
		override fun getWidth() = w
		override fun getHeight() = h
		override fun getTimestamp() = 0L
		override fun getTransform() = 0
		override fun getScalingMode() = 0
		override fun getPlanes(): Array<Plane> = emptyArray()
		override fun close() {}
	}

	@Test
	fun resultHookBranches() {
		val host = KexHost()
		// Another module's listener keeps getting results after each scan's hook is removed.
		val others = ArrayList<Int>()
		// This listener stands for another module and counts the LAUNCH_REQ dispatches it sees.
		val other = { req: Int, _: Int, _: Intent? -> others.add(req); Unit }
		UTSAndroid.onAppActivityResult(other)
		fun result(code: Int, data: Intent?, continuous: Boolean? = null) {
			openCodeScan(calls.options(continuous = continuous))
			// A result for another request code comes first. The expected fail counts show the
			// scan hook ignores it and waits for its own.
			UTSAndroid.dispatchActivityResult(LAUNCH_REQ + 1, code, data)
			UTSAndroid.dispatchActivityResult(LAUNCH_REQ, code, data)
		}
		result(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_ERR, 9021002))
		result(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_ERR, 42))
		result(Activity.RESULT_OK, Intent())
		result(Activity.RESULT_OK, null)
		// A known error extra is passed on, an unknown one becomes 9021003, and RESULT_OK without
		// a payload, with or without an Intent, becomes 9021004.
		assertEquals(listOf(9021002, 9021003, 9021004, 9021004), calls.fail.map { it.errCode })
		result(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_HAD_HITS, true), continuous = true)
		val done = calls.complete.last() as UTSJSONObject
		// A cancelled continuous scan completes with closed and a hitCount of 0 rather than
		// failing.
		assertEquals(listOf(true, 0), listOf(done["closed"], done["hitCount"]))
		assertEquals(4, calls.fail.size)
		result(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_HAD_HITS, true))
		// Without continuous mode the same cancel is a 9021003 failure.
		assertEquals(9021003, calls.fail.last().errCode)
		result(Activity.RESULT_OK, Intent().putExtra(EXTRA_PAYLOAD, "p").putExtra(EXTRA_FORMAT, "EAN_8").putExtra(EXTRA_FROM_ALBUM_RESULT, true))
		assertEquals(listOf("p", "EAN_8", true), calls.success.map { listOf(it.content, it.format, it.fromAlbum) }.single())
		UTSAndroid.offAppActivityResult(other)
		// result() ran seven times, and the other listener saw each LAUNCH_REQ dispatch.
		assertEquals(7, others.count { it == LAUNCH_REQ })
	}

	@Test
	fun launchExtrasCarryOptionsAndDropEmptyFormatNames() {
		val host = KexHost()
		openCodeScan(calls.options(formats = listOf("QR_CODE", "", "EAN_13"), continuous = true))
		val first = shadowOf(host.page).nextStartedActivityForResult
		assertEquals(LAUNCH_REQ, first.requestCode)
		// The empty name is dropped before the names are joined with commas.
		assertEquals("QR_CODE,EAN_13", first.intent.getStringExtra(EXTRA_FORMATS))
		assertTrue(first.intent.getBooleanExtra(EXTRA_CONTINUOUS, false))
		assertFalse(first.intent.getBooleanExtra(EXTRA_VIBRATE, true))
		openCodeScan(null)
		val second = shadowOf(host.page).nextStartedActivityForResult.intent
		// With null options the formats extra is empty, smart zoom is on and fromAlbum is off.
		assertEquals("", second.getStringExtra(EXTRA_FORMATS))
		assertTrue(second.getBooleanExtra(EXTRA_SMART_ZOOM, false))
		assertFalse(second.getBooleanExtra(EXTRA_FROM_ALBUM, true))
	}

	@Test
	fun continuousScanSendsTheSameTextOnceWithin1200Ms() {
		camera(picture(Code("same", 200, 120, 240)))
		val host = KexHost()
		openCodeScan(calls.options(continuous = true))
		host.launch()
		assertTrue(host.run(20000) { calls.success.size >= 2 })
		host.close()
		// Hits are drained every 120 ms, so two sends of one text are at least 1200 - 120 ms apart.
		assertTrue("gap ${calls.successAt[1] - calls.successAt[0]}", calls.successAt[1] - calls.successAt[0] >= 1080)
		assertEquals(listOf("same", "same"), calls.success.take(2).map { it.content })
	}
}
