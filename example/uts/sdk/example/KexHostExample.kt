/*
 * The start: does the uni-app x host's part for the plug-in under Robolectric (the Android host),
 * and prints every callback. Not a test (surefire's patterns do not match its name); run it as the
 * README says, with -D settings:
 *   kex.camera  image files the stand-in camera shows, comma-separated (one per second, looping)
 *   kex.options the JSON options of openCodeScanByJs / extractVideoFramesByJs
 *   kex.deny    true: the camera permission is refused
 *   kex.seconds how long the scan screen runs before back is pressed (default 10)
 *   kex.album   the image the gallery answers an album pick with
 *   kex.video   the video file for extractVideoFramesByJs
 * KexHost is the host itself, shared with the tests.
 */
package uts.sdk.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import uts.sdk.modules.kexCodeScan.CodeCaptureActivity
import uts.sdk.modules.kexCodeScan.CodeScanOptionsJSONObject
import uts.sdk.modules.kexCodeScan.openCodeScanByJs
import uts.sdk.modules.kexVideoFrames.ExtractVideoFramesOptionsJSONObject
import uts.sdk.modules.kexVideoFrames.extractVideoFramesByJs

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KexHostExample {

	@Test
	fun scan() {
		val host = KexHost(deny = System.getProperty("kex.deny") == "true")
		host.album = System.getProperty("kex.album")?.takeIf { it.isNotEmpty() }?.let { File(it) }
		val json = JSONObject(System.getProperty("kex.options")?.takeIf { it.isNotEmpty() } ?: "{}")
		val options = CodeScanOptionsJSONObject().apply {
			if (json.has("smartZoom")) smartZoom = json.getBoolean("smartZoom")
			if (json.has("vibrate")) vibrate = json.getBoolean("vibrate")
			if (json.has("continuous")) continuous = json.getBoolean("continuous")
			if (json.has("fromAlbum")) fromAlbum = json.getBoolean("fromAlbum")
			json.optJSONArray("formats")?.let { a ->
				formats = UTSArray<String>().apply { for (i in 0 until a.length()) push(a.getString(i)) }
			}
			success = printer("success")
			fail = printer("fail")
			complete = printer("complete")
		}
		openCodeScanByJs(options)
		val seconds = System.getProperty("kex.seconds")?.toDoubleOrNull() ?: 10.0
		if (host.launch() != null) {
			host.run((seconds * 1000).toLong())
			host.close()
		}
	}

	@Test
	fun videoFrames() {
		val json = JSONObject(System.getProperty("kex.options")?.takeIf { it.isNotEmpty() } ?: "{}")
		KexHost(deny = true)
		val options = ExtractVideoFramesOptionsJSONObject().apply {
			filePath = System.getProperty("kex.video") ?: ""
			// 0 asks for the plug-in's default.
			frameCount = json.optInt("frameCount", 0)
			durationMs = json.optInt("durationMs", 0)
			width = json.optInt("width", 0)
			height = json.optInt("height", 0)
		}
		val hex = extractVideoFramesByJs(options)
		println("extractVideoFramesByJs: ${hex.size} items; first pixels: ${hex.take(16).joinToString(" ")}")
	}

	private fun printer(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("$name: ${args.joinToString()}")
			return null
		}
	}
}

/**
 * The host's part: a page Activity registered with the runtime stand-in, a device with a camera
 * flash and the camera permission (refused with deny), the scan screen launched with the Intent the
 * plug-in started, the gallery's answer to an album pick, and the screen's result forwarded to the
 * page through the runtime.
 */
class KexHost(deny: Boolean = false, val page: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()) {
	var album: File? = null
	var screen: ActivityController<CodeCaptureActivity>? = null
		private set
	private var requestCode = 0
	private val deny = deny

	init {
		val app = RuntimeEnvironment.getApplication()
		shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
		if (deny) shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
		else shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		UTSAndroid.setUniActivity(page)
	}

	/** Launches the screen that the plug-in started from the page; null when it started none. */
	fun launch(): CodeCaptureActivity? {
		val started = page?.let { shadowOf(it).nextStartedActivityForResult } ?: return null
		requestCode = started.requestCode
		val controller = Robolectric.buildActivity(CodeCaptureActivity::class.java, started.intent).setup()
		screen = controller
		val act = controller.get()
		// The system's permission dialog answers the screen's request.
		shadowOf(act).lastRequestedPermission?.let { req ->
			val result = if (deny) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
			act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { result })
		}
		return act
	}

	/** Lets the screen run (main Looper and camera) until it finishes, `until` holds or ms pass. */
	fun run(ms: Long, until: (CodeCaptureActivity) -> Boolean = { false }): Boolean {
		val act = screen?.get() ?: return false
		val deadline = System.currentTimeMillis() + ms
		var last = System.currentTimeMillis()
		while (System.currentTimeMillis() < deadline) {
			// The main Looper's clock follows the real one, which the camera runs on.
			val now = System.currentTimeMillis()
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
			last = now
			answerAlbumPick(act)
			if (act.isFinishing || until(act)) return true
			Thread.sleep(16)
		}
		return false
	}

	private fun answerAlbumPick(act: CodeCaptureActivity) {
		val pick = shadowOf(act).nextStartedActivityForResult ?: return
		// The permission dialog's own Intent is answered in launch().
		if (pick.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return
		val file = album
		if (file == null) shadowOf(act).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
		else shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
	}

	/** Presses back unless the screen has finished, then forwards its result to the page. */
	fun close() {
		val controller = screen ?: return
		val act = controller.get()
		if (!act.isFinishing) act.onBackPressed()
		controller.pause().stop().destroy()
		val shadow = shadowOf(act)
		UTSAndroid.dispatchActivityResult(requestCode, shadow.resultCode, shadow.resultIntent)
		shadowOf(Looper.getMainLooper()).idle()
	}
}
