/*
 * Runs whole scan flows through KexHost: a camera picture list or an album picture is set up, the
 * plug-in is opened, the screen is launched and run until a condition holds or it finishes, and
 * close forwards its result to the page. Each test then checks what reached the success, fail and
 * complete callbacks recorded in calls. Live cases rely on FrameAnalyzer's rules: one decoded code
 * completes, several stable codes freeze for a tap, and none may trigger smart zoom.
 */
package uts.sdk.modules.kexCodeScan

import android.view.View
import android.widget.ImageButton
import com.google.zxing.BarcodeFormat
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import uts.sdk.example.KexHost
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CodeScanFlowsTest {
	/**
	 * JUnit makes a new instance for each test, so the callbacks recorded here never carry over
	 * between tests.
	 */
	private val calls = Calls()

	@After
	fun clearCamera() {
		// The picture list would otherwise stay in the system properties and reach the next test's
		// camera.
		System.clearProperty("kex.camera")
	}

	@Test
	fun singleLiveScanDeliversTheCodeAfterItsHitMark() {
		camera(picture(Code("hello-kex", 200, 120, 240)))
		val host = KexHost()
		openCodeScan(calls.options())
		val decor = host.launch()!!.window.decorView.find<ScanFrameDecorView>().single()
		// The first run stops once the hit mark is placed. Success is still empty at that point,
		// so the code is only delivered after the mark.
		assertTrue(host.run(15000) { decor.markX != null })
		assertTrue(calls.success.isEmpty())
		// This run returns true only once the screen is finishing.
		assertTrue(host.run(15000))
		// The code lies in the middle of the picture, so its mark is in the middle of the screen.
		assertTrue(abs(decor.markX!! - decor.width / 2f) < decor.width * 0.05f)
		host.close()
		val s = calls.success.single()
		assertEquals(listOf("hello-kex", "QR_CODE", false), listOf(s.content, s.format, s.fromAlbum))
		// complete receives the very object that success received.
		assertSame(s, calls.complete.single())
	}

	@Test
	fun continuousScanPushesEachCodeAndCompletesWithTheCount() {
		camera(picture(Code("first", 200, 120, 240)), picture(Code("second", 200, 120, 240)))
		val host = KexHost()
		openCodeScan(calls.options(continuous = true))
		host.launch()
		// The two pictures alternate, so the run waits until both texts have been sent.
		assertTrue(host.run(20000) { calls.success.map { it.content }.toSet().size >= 2 })
		host.close()
		assertEquals(setOf("first", "second"), calls.success.map { it.content }.toSet())
		// In continuous mode complete reports closed and a hitCount equal to the number of success
		// calls, and fail stays empty.
		val done = calls.complete.single() as UTSJSONObject
		assertEquals(true, done["closed"])
		assertEquals(calls.success.size, done["hitCount"])
		assertTrue(calls.fail.isEmpty())
	}

	@Test
	fun albumScanDeliversOneCodeOrOffersSeveralForATap() {
		val one = KexHost().apply { album = picture(Code("from-album", 200, 120, 240)) }
		openCodeScan(calls.options(fromAlbum = true))
		one.launch()
		assertTrue(one.run(15000))
		one.close()
		// calls accumulates over the three hosts in this test, which is why the last case reads
		// calls.success.last().
		assertEquals(listOf("from-album", true), calls.success.map { listOf(it.content, it.fromAlbum) }.single())

		val none = KexHost().apply { album = picture() }
		openCodeScan(calls.options(fromAlbum = true))
		none.launch()
		// A picture with no code leaves the screen open; the run ends on the toast instead.
		assertTrue(none.run(15000) { ShadowToast.getTextOfLatestToast() == "未识别到有效条码" })
		none.close()

		val several = KexHost().apply { album = picture(Code("left", 40, 140, 220), Code("right", 360, 140, 220)) }
		openCodeScan(calls.options())
		// The album is reached here by clicking the button with this content description, not
		// through fromAlbum. run() then answers the pick with the picture.
		several.launch()!!.window.decorView.find<ImageButton>().first { it.contentDescription == "相册" }.performClick()
		assertTrue(several.run(15000) { it.multiPickLayer!!.visibility == View.VISIBLE })
		several.tap("right")
		assertTrue(several.run(5000))
		several.close()
		assertEquals(listOf("right", true), listOf(calls.success.last().content, calls.success.last().fromAlbum))
	}

	@Test
	fun severalLiveCodesFreezeTheFrameAndATapDeliversOne() {
		camera(picture(Code("left", 40, 140, 220), Code("right", 360, 140, 220)))
		val host = KexHost()
		openCodeScan(calls.options())
		host.launch()
		// FrameAnalyzer freezes only after the two codes stay in view for several frames in a row,
		// so the run waits for both the flag and the visible layer.
		assertTrue(host.run(20000) { it.waitingUserPick && it.multiPickLayer!!.visibility == View.VISIBLE })
		host.tap("left")
		assertTrue(host.run(5000))
		host.close()
		assertEquals(listOf("left", false), listOf(calls.success.single().content, calls.success.single().fromAlbum))
	}

	@Test
	fun formatFilterDecodesOnlyTheAskedFormats() {
		// Two symbols are in view. With only EAN_13 asked for, just one is decoded, so the
		// single-code path completes instead of the multi-code freeze.
		camera(picture(Code("qr-text", 20, 120, 240), Code("5901234123457", 300, 180, 320, 120, BarcodeFormat.EAN_13)))
		val host = KexHost()
		openCodeScan(calls.options(formats = listOf("EAN_13")))
		host.launch()
		assertTrue(host.run(20000))
		host.close()
		assertEquals(listOf("5901234123457", "EAN_13"), listOf(calls.success.single().content, calls.success.single().format))
	}

	@Test
	fun torchTogglesAndSmartZoomEasesTowardASmallCode() {
		camera(picture(Code("a code far too damaged to be read by anyone", 270, 190, 100), corrupt = true))
		val host = KexHost()
		openCodeScan(calls.options())
		val act = host.launch()!!
		val torch = act.window.decorView.find<ImageButton>().first { it.contentDescription == "轻触照亮" }
		// The click is sent only once the button is enabled, and the changed description then
		// shows the torch switched.
		assertTrue(host.run(5000) { torch.isEnabled })
		torch.performClick()
		assertTrue(host.run(5000) { torch.contentDescription == "轻触关闭" })
		assertTrue(host.run(20000) { act.didSmartZoom && act.zoomNow == act.zoomAim })
		// The 100 px picture holds a 58 px symbol (29 modules of 2 px) in a 640 px frame, eased so
		// that it fills 45 % of the width: about 0.45 * 640 / 58 = 5.
		assertTrue("zoom ${act.readLiveZoom()}", act.readLiveZoom() in 4.2f..5.8f)
		host.close()
		// Closing presses back, so the scan ends with fail code 9021003.
		assertEquals(9021003, calls.fail.single().errCode)
	}

	@Test
	fun errorsReachFailAndComplete() {
		// A host with no page makes the open fail with 9021001 at once, so it is never launched.
		KexHost(page = null)
		openCodeScan(calls.options())
		val denied = KexHost(deny = true)
		openCodeScan(calls.options())
		denied.launch()
		// With the permission refused the screen finishes by itself within two seconds.
		assertTrue(denied.run(2000))
		denied.close()
		// With fromAlbum the screen stays open for the album; back then cancels.
		val albumOnly = KexHost(deny = true).apply { album = picture() }
		openCodeScan(calls.options(fromAlbum = true))
		albumOnly.launch()
		assertFalse(albumOnly.run(500))
		albumOnly.close()
		// A cancelled pick then leaves no camera and no album: the refused permission is reported.
		val pickCancelled = KexHost(deny = true)
		openCodeScan(calls.options(fromAlbum = true))
		pickCancelled.launch()
		assertTrue(pickCancelled.run(2000))
		pickCancelled.close()
		// The expected order is: no page, refused permission, back on the album-only screen, then
		// refused permission after the cancelled pick.
		assertEquals(listOf(9021001, 9021002, 9021003, 9021002), calls.fail.map { it.errCode })
		assertEquals("当前无法获取页面 Activity", calls.fail[0].errMsg)
		// Every failure is also passed to complete, in the same order.
		assertEquals(calls.fail, calls.complete)
	}

	@Test
	fun byJsEntryTakesJsonOptions() {
		camera(picture(Code("json-entry", 200, 120, 240)))
		val host = KexHost()
		val got = ArrayList<Any?>()
		openCodeScanByJs(CodeScanOptionsJSONObject().apply {
			continuous = false
			success = object : UTSCallback() {
				override fun invoke(vararg args: Any?): Any? = got.add(args.single())
			}
			complete = object : UTSCallback() {
				override fun invoke(vararg args: Any?): Any? = got.add(args.single())
			}
		})
		host.launch()
		assertTrue(host.run(15000))
		host.close()
		assertEquals("json-entry", (got[0] as CodeScanSuccess).content)
		// Success comes first and complete second, with the same object.
		assertSame(got[0], got[1])
		assertNotNull(got[0])
	}
}
