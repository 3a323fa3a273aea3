package uts.sdk.modules.kexVideoFrames

import io.dcloud.uts.UTSAndroid
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class VideoFramesTest {

	/** 64x48 at 10 fps: one second per colour pair, the left half in the first, the right in the second. */
	private fun video(vararg seconds: Pair<Int, Int>, rotation90: Boolean = false): File {
		val file = File.createTempFile("clip", ".mp4").apply { deleteOnExit() }
		val enc = SequenceEncoder.createSequenceEncoder(file, 10)
		for ((left, right) in seconds) {
			val pic = Picture.create(64, 48, ColorSpace.RGB)
			val data = pic.getPlaneData(0)
			for (i in 0 until 64 * 48) {
				val c = if (i % 64 < 32) left else right
				for (k in 0..2) data[i * 3 + k] = ((c shr (16 - 8 * k) and 0xFF) - 128).toByte()
			}
			repeat(10) { enc.encodeNativeFrame(pic) }
		}
		enc.finish()
		if (rotation90) {
			// The track header's matrix: a = 0, b = 1, c = -1, d = 0 turns the picture 90 degrees.
			val bytes = file.readBytes()
			val tkhd = String(bytes, Charsets.ISO_8859_1).indexOf("tkhd")
			RandomAccessFile(file, "rw").use { f ->
				listOf(0, 0x10000, 0, -0x10000, 0).forEachIndexed { i, v -> f.seek((tkhd + 44 + i * 4).toLong()); f.writeInt(v) }
			}
		}
		return file
	}

	/** The RGB565 pixel at index p as 0xRRGGBB with the low bits zero. */
	private fun pixel(hex: List<String>, p: Int): Int {
		val v = (hex[p * 2] + hex[p * 2 + 1]).toInt(16)
		return ((v shr 11 and 0x1F) shl 19) or ((v shr 5 and 0x3F) shl 10) or ((v and 0x1F) shl 3)
	}

	private fun near(expected: Int, actual: Int) =
		(0..2).all { k -> Math.abs((expected shr (8 * k) and 0xFF) - (actual shr (8 * k) and 0xFF)) < 40 }

	private fun options(path: String, n: Number, ms: Number, w: Number, h: Number) = ExtractVideoFramesOptions(path, n, ms, w, h)

	@Test
	fun framesAreEvenlySpacedRgb565HexOfTheAskedSize() {
		val clip = video(0xFF0000 to 0xFF0000, 0x00FF00 to 0x00FF00, 0x0000FF to 0x0000FF)
		val hex = extractVideoFrames(options("file://" + clip.path, 3, 3000, 4, 2))
		assertEquals(3 * 4 * 2 * 2, hex.size)
		assertTrue(hex.all { it.matches(Regex("[0-9A-F]{2}")) })
		val firsts = listOf(0, 8, 16).map { pixel(hex, it) }
		assertTrue(firsts.toString(), listOf(0xFF0000, 0x00FF00, 0x0000FF).zip(firsts).all { (e, a) -> near(e, a) })
	}

	@Test
	fun framesTurnAsTheTrackSaysAndDefaultsApply() {
		val clip = video(0xFF0000 to 0x0000FF, rotation90 = true)
		// Turned 90 degrees clockwise, the red left half becomes the top half.
		val hex = extractVideoFrames(options(clip.path, 1, 0, 2, 2))
		assertTrue(near(0xFF0000, pixel(hex, 0)) && near(0xFF0000, pixel(hex, 1)))
		assertTrue(near(0x0000FF, pixel(hex, 2)) && near(0x0000FF, pixel(hex, 3)))
		assertEquals(30 * 160 * 80 * 2, extractVideoFrames(options(clip.path, 0, -1, 0, Double.NaN)).size)
	}

	@Test
	fun unopenableInputsGiveNoFramesAndUnreadableFramesAreBlack() {
		assertEquals(0, extractVideoFrames(options("", 3, 1000, 4, 2)).size)
		val text = File.createTempFile("not-video", ".mp4").apply { writeText("plain text"); deleteOnExit() }
		assertEquals(0, extractVideoFrames(options(text.path, 3, 1000, 4, 2)).size)
		// The container opens but the picture data is gone: each frame becomes a black placeholder.
		val clip = video(0xFFFFFF to 0xFFFFFF)
		val bytes = clip.readBytes()
		val text8 = String(bytes, Charsets.ISO_8859_1)
		// Past mdat's 64-bit size and the first sample's head, which opening reads, up to moov.
		for (i in text8.indexOf("mdat") + 20 until text8.indexOf("moov") - 4) bytes[i] = 0
		clip.writeBytes(bytes)
		val hex = extractVideoFrames(options(clip.path, 2, 1000, 4, 2))
		assertEquals(List(2 * 4 * 2 * 2) { "00" }, hex.toList())
	}

	@Test
	fun byJsEntryTakesJsonOptionsAndOpensFileUris() {
		UTSAndroid.setUniActivity(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
		val clip = video(0x00FF00 to 0x00FF00)
		val hex = extractVideoFramesByJs(ExtractVideoFramesOptionsJSONObject().apply {
			// "file:/..." is no path, so the Uri form opens it.
			filePath = "file:${clip.path}"
			frameCount = 2
			durationMs = 500
			width = 3
			height = 3
		})
		assertEquals(2 * 3 * 3 * 2, hex.size)
		assertTrue(near(0x00FF00, pixel(hex, 0)))
	}
}
