/*
 * A full-screen scanning activity that decodes barcodes with ML Kit, either from live CameraX
 * frames analysed on a single worker thread or from one image picked from the gallery, and then
 * returns the result. The launching intent's extras set the options: single or continuous mode,
 * smart zoom, vibration, allowed formats and whether to open the gallery first. In single mode, a
 * result is put into the activity result and the activity finishes. In continuous mode, each
 * result goes to CodeScanHitBus and scanning re-arms after a short delay. The main thread and the
 * worker share the volatile flags captureDone, destroyed and waitingUserPick, along with the zoom
 * fields, and onDestroy sets destroyed before it releases anything, so pending callbacks and tasks
 * return early.
 */
package uts.sdk.modules.kexCodeScan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.Executors

/**
 * Request codes for the gallery pick and the camera permission; onActivityResult and
 * onRequestPermissionsResult ignore any other code.
 */
private const val CAMERA_PERM_REQ = 53012
private const val ALBUM_PICK_REQUEST = 53013

private const val ERR_PERMISSION = 9021002
private val ANALYSIS_TARGET_RESOLUTION = Size(1920, 1080)

class CodeCaptureActivity : ComponentActivity() {

	private lateinit var livePreview: PreviewView
	private lateinit var rootLayout: FrameLayout
	private var frameDecorLayer: ScanFrameDecorView? = null
	internal var multiPickLayer: MultiCodePickView? = null
	private var pinchDetector: ScaleGestureDetector? = null

	private var providerRef: ProcessCameraProvider? = null
	internal var barcodeScanner: BarcodeScanner? = null
	/**
	 * A single thread runs both live frame analysis and gallery decoding, so those two jobs never
	 * overlap; onDestroy shuts it down last.
	 */
	private val workerPool = Executors.newSingleThreadExecutor()

	/**
	 * Set when a result is accepted. In single mode it blocks further results; in continuous mode
	 * scheduleResumeScan clears it after 600 ms. These flags are volatile because worker-thread
	 * code reads them while the main thread writes them.
	 */
	@Volatile internal var captureDone: Boolean = false
	@Volatile internal var destroyed: Boolean = false
	/** 相册识图先展示框选，等待用户点选 */
	@Volatile internal var waitingUserPick: Boolean = false

	internal var continuousOn: Boolean = false
	internal var smartZoomOn: Boolean = true
	private var vibrateOn: Boolean = true
	private var formatsCsv: String = ""
	/**
	 * Counts delivered results; finishAsCancel reports whether it is above zero.
	 */
	private var hitCount: Int = 0
	private var openAlbumFirst: Boolean = false

	private var deviceCam: Camera? = null
	private var flashAvailable: Boolean = false
	private var torchOn: Boolean = false
	private var flashBtn: ImageButton? = null

	/**
	 * Zoom ratios kept within 1..zoomCeiling: the ceiling is the bound camera's maximum, zoomNow
	 * is the last ratio sent to the camera and zoomAim is the current target.
	 */
	internal var zoomCeiling: Float = 1f
	internal var zoomNow: Float = 1f
	internal var zoomAim: Float = 1f

	internal val uiHandler = Handler(Looper.getMainLooper())

	private var resumeScanRunnable: Runnable? = null

	/**
	 * Used in continuous mode to drop a repeat of the same content inside 1200 ms.
	 */
	private var lastEmittedContent: String = ""
	private var lastEmitAt: Long = 0

	internal val idealFillRatio = 0.45f
	internal val zoomTriggerFill = 0.30f
	internal var didSmartZoom: Boolean = false
	private var zoomEaseRunnable: Runnable? = null
	/**
	 * Stays true from pinch start until 250 ms after the pinch ends.
	 */
	internal var pinchActive: Boolean = false
	private var pinchEndRunnable: Runnable? = null
	/**
	 * Tells acceptHit whether a tapped candidate came from a gallery image; handleAlbumBarcodes
	 * sets it and scheduleResumeScan clears it.
	 */
	internal var lastPickFromAlbum: Boolean = false
	/**
	 * Both are reset whenever a live code completes and in onDestroy.
	 */
	internal var needFlatMultiFrame: Boolean = false
	internal var flatMultiStableHits: Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Extras must be read before buildScanner, because the scanner's format list comes from
		// formatsCsv.
		smartZoomOn = intent.getBooleanExtra(EXTRA_SMART_ZOOM, true)
		vibrateOn = intent.getBooleanExtra(EXTRA_VIBRATE, true)
		continuousOn = intent.getBooleanExtra(EXTRA_CONTINUOUS, false)
		openAlbumFirst = intent.getBooleanExtra(EXTRA_FROM_ALBUM, false)
		formatsCsv = intent.getStringExtra(EXTRA_FORMATS) ?: ""
		barcodeScanner = buildScanner()
		livePreview = PreviewView(this).apply {
			scaleType = PreviewView.ScaleType.FILL_CENTER
		}

		// Hidden until there are several candidates to choose from. It consumes every touch, and
		// only ACTION_DOWN is hit-tested against the drawn candidates.
		multiPickLayer = MultiCodePickView(this).apply {
			visibility = android.view.View.GONE
			setOnTouchListener { _, event ->
				if (event.action == MotionEvent.ACTION_DOWN) {
					val hit = pickHitAt(event.x, event.y)
					if (hit != null) acceptHit(hit, lastPickFromAlbum)
				}
				true
			}
		}

		frameDecorLayer = ScanFrameDecorView(this)

		pinchDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

			override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
				// Pinch zoom is refused while the user is choosing among candidates.
				if (waitingUserPick) return false
				pinchActive = true
				return true
			}

			override fun onScale(detector: ScaleGestureDetector): Boolean {
				// Each event's factor is limited so one jumpy event moves zoom by at most 25%.
				// Example: zoomNow 2 and a raw factor of 1.5 become 1.25, giving 2.5, which is
				// then capped at zoomCeiling.
				val factor = detector.scaleFactor.coerceIn(0.8f, 1.25f)
				zoomAim = (zoomNow * factor).coerceIn(1f, zoomCeiling)
				zoomNow = zoomAim
				deviceCam?.cameraControl?.setZoomRatio(zoomNow)
				return true
			}

			override fun onScaleEnd(detector: ScaleGestureDetector) {
				// Debounces the end of a pinch: a new end cancels the earlier reset, so
				// pinchActive drops only 250 ms after the last pinch ends.
				pinchEndRunnable?.let { uiHandler.removeCallbacks(it) }
				pinchEndRunnable = Runnable { pinchActive = false }
				uiHandler.postDelayed(pinchEndRunnable!!, 250)
			}
		})

		// Touches on the preview are swallowed while a pick is pending; otherwise they only feed
		// the pinch detector.
		livePreview.setOnTouchListener { _, event ->
			if (waitingUserPick) return@setOnTouchListener true
			pinchDetector?.onTouchEvent(event)
			true
		}

		// The child order sets the stacking, from back to front: preview, scan frame decoration,
		// then the pick layer. addToolbarButtons adds the buttons afterwards, so they sit on top.
		val root = FrameLayout(this).apply {
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
			)
			addView(livePreview, FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
			))
			addView(frameDecorLayer!!, FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
			))
			addView(multiPickLayer!!, FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
			))
		}
		rootLayout = root
		addToolbarButtons(root)
		setContentView(rootLayout)
		// The gallery opens first, but the camera permission is still requested right after.
		if (openAlbumFirst) {
			openAlbumPicker()
		}
		guardCameraAccess()
	}

	/**
	 * Builds the ML Kit client for the formats parsed from formatsCsv. The builder takes a first
	 * format plus a vararg of the rest; for example, three formats give fmts[0] and a spread of
	 * indices 1 and 2, and a single format skips the spread.
	 */
	private fun buildScanner(): BarcodeScanner {
		val fmts = SymbologyUtil.parseFormatList(formatsCsv)
		val opts = BarcodeScannerOptions.Builder().apply {
			if (fmts.size == 1) {
				setBarcodeFormats(fmts[0])
			} else {
				setBarcodeFormats(fmts[0], *fmts.copyOfRange(1, fmts.size))
			}
		}
		// 开启全候选
		opts.enableAllPotentialBarcodes()
		return BarcodeScanning.getClient(opts.build())
	}

	/**
	 * Adds three buttons: close at the top left with an extra 12dp top margin, gallery at the
	 * bottom left and a 56dp torch button at the bottom right.
	 */
	private fun addToolbarButtons(root: FrameLayout) {
		val btnSize = dip(48)
		val pads = dip(20)
		val ringBg = GradientDrawable().apply {
			shape = GradientDrawable.OVAL
			setColor(Color.parseColor("#66000000"))
		}
		fun roundBtn(fallbackBg: () -> Drawable): ImageButton = ImageButton(this).apply {
			val lp = FrameLayout.LayoutParams(btnSize, btnSize)
			layoutParams = lp
			// Each button gets its own mutated copy of the ring background, so its drawable state
			// is not shared with the other buttons; the lambda supplies a background only when no
			// constant state exists.
			val ringCopy = ringBg.constantState?.newDrawable()?.mutate() ?: fallbackBg()
			background = ringCopy
			scaleType = ImageView.ScaleType.CENTER_INSIDE
			setPadding(dip(12), dip(12), dip(12), dip(12))
		}

		val closeBtn = roundBtn { ringBg }.apply {
			val lp = layoutParams as FrameLayout.LayoutParams
			lp.gravity = Gravity.START or Gravity.TOP
			lp.setMargins(pads, dip(12) + pads, pads, pads)
			layoutParams = lp
			contentDescription = "关闭"
			// A drawable resource named "close" is used if one exists; otherwise the icon is drawn
			// in code.
			val drw = loadDrawable("close") ?: makeCloseIcon()
			setImageDrawable(drw)
			setOnClickListener { finishAsCancel() }
		}
		root.addView(closeBtn)

		val albumBtn = roundBtn {
			GradientDrawable().apply {
				shape = GradientDrawable.OVAL
				setColor(Color.parseColor("#66000000"))
			}
		}.apply {
			val lp = layoutParams as FrameLayout.LayoutParams
			lp.gravity = Gravity.START or Gravity.BOTTOM
			lp.setMargins(pads, pads, pads, pads)
			layoutParams = lp
			contentDescription = "相册"
			val drw = loadDrawable("photo") ?: makeAlbumIcon()
			setImageDrawable(drw)
			setOnClickListener { openAlbumPicker() }
		}
		this.albumBtn = albumBtn
		root.addView(albumBtn)

		val torchBtn = ImageButton(this).apply {
			val lp = FrameLayout.LayoutParams(dip(56), dip(56))
			lp.gravity = Gravity.END or Gravity.BOTTOM
			lp.setMargins(pads, pads, pads, pads)
			layoutParams = lp
			val ringCopy = GradientDrawable().apply {
				shape = GradientDrawable.OVAL
				setColor(Color.parseColor("#66000000"))
			}
			background = ringCopy
			scaleType = ImageView.ScaleType.CENTER_INSIDE
			setPadding(dip(12), dip(12), dip(12), dip(12))
			// refreshFlashBtn, called just below, overrides the enabled state and alpha from
			// flashAvailable, which is still false before the camera binds, so the button shows at
			// alpha 0.4.
			isEnabled = false
			alpha = 0.5f
			setOnClickListener { flipTorch() }
		}
		flashBtn = torchBtn
		refreshFlashBtn()
		root.addView(torchBtn)
	}

	private var albumBtn: ImageButton? = null

	/**
	 * Looks the name up in the host package first and then in the module's own package. It returns
	 * null when neither has it or when the lookup throws, and callers then fall back to a drawn
	 * icon.
	 */
	private fun loadDrawable(name: String): Drawable? {
		return try {
			val resId = resources.getIdentifier(name, "drawable", packageName)
			if (resId != 0) {
				ContextCompat.getDrawable(this, resId)
			} else {
				val fallbackResId = resources.getIdentifier(name, "drawable", "uts.sdk.modules.kexCodeScan")
				if (fallbackResId != 0) ContextCompat.getDrawable(this, fallbackResId) else null
			}
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * Draws the torch glyph in a 28dp square. When the flag is true it adds a body and a
	 * triangular beam under the handle; when false it draws the handle with a grey diagonal slash.
	 * Callers pass torchOn as the flag.
	 */
	private fun makeTorchIcon(lit: Boolean): Drawable {
		val size = dip(28)
		return object : Drawable() {
			override fun draw(canvas: Canvas) {
				val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					color = Color.WHITE
					style = Paint.Style.FILL
				}
				val s = size.toFloat()
				val handleW = s * 0.22f
				val handleH = s * 0.38f
				val gap = s * 0.14f
				val hx = (s - handleW) / 2f
				canvas.drawRoundRect(
					hx, gap * 0.4f, hx + handleW, handleH + gap * 0.4f,
					s * 0.04f, s * 0.04f, p
				)
				if (lit) {
					val bx = s * 0.18f
					val bw = s * 0.64f
					canvas.drawRoundRect(
						bx, handleH, bx + bw, s * 0.72f,
						s * 0.06f, s * 0.06f, p
					)
					val tp = Path().apply {
						moveTo(bx, handleH)
						lineTo(s / 2f, s * 0.88f)
						lineTo(s - bx, handleH)
						close()
					}
					canvas.drawPath(tp, p)
				} else {
					val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
						color = Color.LTGRAY
						strokeWidth = s * 0.08f
						style = Paint.Style.STROKE
						strokeCap = Paint.Cap.ROUND
					}
					canvas.drawLine(s * 0.1f, s * 0.1f, s * 0.9f, s * 0.9f, dp)
				}
			}
			override fun setAlpha(alpha: Int) {}
			override fun setColorFilter(colorFilter: ColorFilter?) {}
			override fun getOpacity(): Int = PixelFormat.OPAQUE
			override fun getIntrinsicWidth(): Int = size
			override fun getIntrinsicHeight(): Int = size
		}
	}

	/**
	 * Draws an X whose strokes stop 25% in from each edge; for example, a 48px square gives lines
	 * from (12,12) to (36,36) and from (36,12) to (12,36).
	 */
	private fun makeCloseIcon(): Drawable {
		val size = dip(24)
		val stroke = dip(2).toFloat()
		return object : Drawable() {
			override fun draw(canvas: Canvas) {
				val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					color = Color.WHITE
					strokeWidth = stroke
					style = Paint.Style.STROKE
					strokeCap = Paint.Cap.ROUND
				}
				val s = size.toFloat()
				val m = s * 0.25f
				canvas.drawLine(m, m, s - m, s - m, p)
				canvas.drawLine(s - m, m, m, s - m, p)
			}
			override fun setAlpha(a: Int) {}
			override fun setColorFilter(cf: ColorFilter?) {}
			override fun getOpacity(): Int = PixelFormat.OPAQUE
			override fun getIntrinsicWidth(): Int = size
			override fun getIntrinsicHeight(): Int = size
		}
	}

	/**
	 * Draws a framed picture: a rounded border, a small circle and a three-segment mountain line
	 * across the lower half.
	 */
	private fun makeAlbumIcon(): Drawable {
		val w = dip(28).toFloat()
		val h = dip(26).toFloat()
		return object : Drawable() {
			override fun draw(canvas: Canvas) {
				val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					color = Color.WHITE
					strokeWidth = dip(2).toFloat()
					style = Paint.Style.STROKE
				}
				val r = w * 0.08f
				canvas.drawRoundRect(w * 0.1f, h * 0.12f, w * 0.9f, h * 0.88f, r, r, p)
				canvas.drawCircle(w * 0.35f, h * 0.35f, w * 0.1f, p)
				val mp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					color = Color.WHITE
					strokeWidth = dip(2).toFloat()
					style = Paint.Style.STROKE
					strokeJoin = Paint.Join.ROUND
				}
				val roofY = h * 0.45f
				canvas.drawLine(w * 0.1f, h * 0.88f, w * 0.4f, roofY, mp)
				canvas.drawLine(w * 0.4f, roofY, w * 0.6f, h * 0.58f, mp)
				canvas.drawLine(w * 0.6f, h * 0.58f, w * 0.9f, h * 0.88f, mp)
			}
			override fun setAlpha(a: Int) {}
			override fun setColorFilter(cf: ColorFilter?) {}
			override fun getOpacity(): Int = PixelFormat.OPAQUE
			override fun getIntrinsicWidth(): Int = w.toInt()
			override fun getIntrinsicHeight(): Int = h.toInt()
		}
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating; for
	 * example, 7dp at density 1.5 gives 10.5 + 0.5, so 11 px.
	 */
	private fun dip(v: Int): Int =
		(v * resources.displayMetrics.density + 0.5f).toInt()

	/**
	 * Tries three pickers in turn: a MediaStore pick if any activity resolves it, otherwise
	 * GET_CONTENT for openable images, and then a bare ACTION_PICK if starting the first one
	 * throws. A toast appears only if every attempt fails.
	 */
	private fun openAlbumPicker() {
		var pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
		pick.type = "image/*"
		if (pick.resolveActivity(packageManager) == null) {
			pick = Intent(Intent.ACTION_GET_CONTENT)
			pick.type = "image/*"
			pick.addCategory(Intent.CATEGORY_OPENABLE)
		}
		try {
			startActivityForResult(pick, ALBUM_PICK_REQUEST)
		} catch (_: Exception) {
			try {
				val fallback = Intent(Intent.ACTION_PICK)
				fallback.type = "image/*"
				startActivityForResult(fallback, ALBUM_PICK_REQUEST)
			} catch (_: Exception) {
				Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show()
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode != ALBUM_PICK_REQUEST) return
		// Only a successful pick with a content URI goes on to decoding.
		if (resultCode == Activity.RESULT_OK && data?.data != null) {
			data.data?.let { decodeAlbumUri(it) }
			return
		}
		if (openAlbumFirst && hitCount == 0 && !hasCameraBound()) {
			finishWithError(ERR_PERMISSION)
		}
	}

	private fun hasCameraBound(): Boolean = deviceCam != null

	/**
	 * Decodes the picked image off the main thread. Every toast is posted back to the main thread
	 * and checked against destroyed and isFinishing. The bitmap is recycled here whenever it
	 * cannot be handed on.
	 */
	private fun decodeAlbumUri(uri: Uri) {
		if (workerPool.isShutdown || destroyed) return
		try {
			workerPool.execute {
				try {
					if (destroyed) return@execute
					val bmp = loadBitmapFromUri(uri)
					if (bmp == null) {
						uiHandler.post {
							if (!destroyed && !isFinishing) {
								Toast.makeText(this@CodeCaptureActivity, "无法读取图片", Toast.LENGTH_SHORT).show()
							}
						}
						return@execute
					}
					val scanner = barcodeScanner
					if (scanner == null) {
						if (!bmp.isRecycled) bmp.recycle()
						return@execute
					}
					// The bitmap is passed with rotation 0. On success, handleAlbumBarcodes takes
					// ownership of the bitmap and must recycle it or pass it on.
					scanner.process(InputImage.fromBitmap(bmp, 0))
						.addOnSuccessListener { codes -> handleAlbumBarcodes(bmp, codes) }
						.addOnFailureListener {
							if (!bmp.isRecycled) bmp.recycle()
							uiHandler.post {
								if (!destroyed && !isFinishing) {
									Toast.makeText(this@CodeCaptureActivity, "识别失败", Toast.LENGTH_SHORT).show()
								}
							}
						}
				} catch (_: Exception) {
					uiHandler.post {
						if (!destroyed && !isFinishing) {
							Toast.makeText(this@CodeCaptureActivity, "识别失败", Toast.LENGTH_SHORT).show()
						}
					}
				}
			}
		} catch (_: Exception) { }
	}

	/**
	 * Decodes in two passes. The first reads only the bounds; the sample size then doubles until
	 * both sides fit within 1920. Example: 4000x3000 tries 1, then 2 (2000 is still too wide),
	 * then 4, and decodes at 1000x750. Any exception returns null.
	 */
	private fun loadBitmapFromUri(uri: Uri): Bitmap? {
		return try {
			val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
			contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
			var sample = 1
			val maxDim = 1920
			while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) {
				sample *= 2
			}
			val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
			contentResolver.openInputStream(uri)?.use {
				BitmapFactory.decodeStream(it, null, decodeOpts)
			}
		} catch (_: Exception) {
			null
		}
	}

	/**
	 * Runs when ML Kit succeeds on a gallery image. It keeps only candidates with decoded text and
	 * decides on the main thread between offering a choice, delivering the first result or showing
	 * a toast.
	 */
	private fun handleAlbumBarcodes(bmp: Bitmap, barcodes: List<Barcode>) {
		if (destroyed || isFinishing) {
			if (!bmp.isRecycled) bmp.recycle()
			return
		}
		// In single mode, a result may already have been accepted while the image was decoding.
		if (captureDone && !continuousOn) {
			if (!bmp.isRecycled) bmp.recycle()
			return
		}
		val text = barcodes.filter { SymbologyUtil.isDecodedText(it) }
		val located = text.filter { it.boundingBox != null }
		uiHandler.post {
			if (destroyed || isFinishing) {
				if (!bmp.isRecycled) bmp.recycle()
				return@post
			}
			lastPickFromAlbum = true
			// With two or more candidates that have bounding boxes, the still image is shown for
			// the user to tap one. The bitmap goes to the pick layer and is not recycled here.
			if (located.size >= 2) {
				waitingUserPick = true
				multiPickLayer?.presentStillFrame(bmp, located, Rect(0, 0, bmp.width, bmp.height))
				return@post
			}
			// Fewer than two located candidates: the first decoded candidate is delivered, whether
			// or not it has a box. For example, with one boxed and one unboxed result,
			// text.first() is returned.
			if (text.isNotEmpty()) {
				if (!bmp.isRecycled) bmp.recycle()
				captureDone = true
				val hit = text.first()
				deliverResult(hit.rawValue ?: "", SymbologyUtil.nameOf(hit.format), true)
				return@post
			}
			if (!bmp.isRecycled) bmp.recycle()
			Toast.makeText(this, "未识别到有效条码", Toast.LENGTH_SHORT).show()
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int, permissions: Array<String>, grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode != CAMERA_PERM_REQ) return
		// The camera binds only when the first grant entry is a grant.
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			bindCameraPipeline(livePreview)
			return
		}
		// With gallery-first mode the activity stays open for gallery use; otherwise it finishes
		// with an error code.
		if (openAlbumFirst) {
			Toast.makeText(this, "无相机权限，可使用相册识图", Toast.LENGTH_SHORT).show()
			return
		}
		finishWithError(ERR_PERMISSION)
	}

	private fun guardCameraAccess() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED) {
			bindCameraPipeline(livePreview)
		} else {
			ActivityCompat.requestPermissions(this,
				arrayOf(Manifest.permission.CAMERA), CAMERA_PERM_REQ)
		}
	}

	/**
	 * Gets the camera provider asynchronously, and the listener runs on the main executor, so
	 * destroyed and isFinishing are checked again there. It unbinds any earlier use cases, binds
	 * preview and analysis together with the preview's viewport so both share the same visible
	 * crop, and then resets zoom and torch state for the new camera. Any exception cancels the
	 * activity.
	 */
	private fun bindCameraPipeline(previewView: PreviewView) {
		if (destroyed || isFinishing) return
		val providerFuture = ProcessCameraProvider.getInstance(this)
		providerFuture.addListener({
			if (destroyed || isFinishing) return@addListener
			try {
				val provider: ProcessCameraProvider = providerFuture.get()
				providerRef = provider

				val previewUseCase = Preview.Builder()
					.apply {
						val extender = Camera2Interop.Extender(this)
						extender.setCaptureRequestOption(
							CaptureRequest.CONTROL_AF_MODE,
							CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
						)
					}
					.build()
					.also { it.setSurfaceProvider(previewView.surfaceProvider) }

				// Keeping only the latest frame drops frames that arrive while the analyzer is
				// still busy on the single worker thread.
				val imageAnalysisUseCase = ImageAnalysis.Builder()
					.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
					.setTargetResolution(ANALYSIS_TARGET_RESOLUTION)
					.apply {
						val analysisExtender = Camera2Interop.Extender(this)
						analysisExtender.setCaptureRequestOption(
							CaptureRequest.CONTROL_AF_MODE,
							CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
						)
					}
					.build()
					.also { it.setAnalyzer(workerPool, createAnalyzer()) }

				provider.unbindAll()
				val grp = UseCaseGroup.Builder()
					.addUseCase(previewUseCase)
					.addUseCase(imageAnalysisUseCase)
					.apply { previewView.viewPort?.let { setViewPort(it) } }
					.build()
				deviceCam = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, grp)

				// If the zoom state is not yet available just after binding, the ceiling stays 1,
				// which disables both pinch and eased zoom.
				zoomCeiling = deviceCam?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1f
				zoomNow = 1f
				zoomAim = 1f
				didSmartZoom = false

				// Flash counts as available only if the bound camera reports a flash unit and the
				// device declares the flash feature.
				flashAvailable = deviceCam?.cameraInfo?.hasFlashUnit() == true
					&& packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
				torchOn = false
				refreshFlashBtn()
			} catch (e: Exception) {
				if (!destroyed && !isFinishing) finishAsCancel()
			}
		}, ContextCompat.getMainExecutor(this))
	}

	private fun createAnalyzer(): ImageAnalysis.Analyzer = FrameAnalyzer(this)

	// ========== 解析核心 ==========

	internal data class HitGeometry(val cxNorm: Float, val cyNorm: Float, val srcW: Int, val srcH: Int)

	/**
	 * Accepts a candidate the user tapped. It is ignored if a single-mode result was already taken
	 * or the value is blank, and it clears the pick overlay before delivering.
	 */
	private fun acceptHit(hit: HitMark, fromAlbum: Boolean) {
		if (captureDone && !continuousOn) return
		if (hit.rawValue.isBlank()) return
		captureDone = true
		waitingUserPick = false
		multiPickLayer?.clear()
		deliverResult(hit.rawValue, hit.formatName, fromAlbum)
	}

	/**
	 * Completes a live-frame hit. With a location in single mode, the hit mark is drawn and
	 * delivery waits 320 ms, replacing any earlier pending delivery. Without a location, or in
	 * continuous mode, it delivers at once.
	 */
	internal fun completeWithCode(barcode: Barcode, geo: HitGeometry?) {
		needFlatMultiFrame = false
		flatMultiStableHits = 0
		val content = barcode.rawValue ?: ""
		val fmt = SymbologyUtil.nameOf(barcode.format)

		if (geo != null) {
			frameDecorLayer?.showHitMark(geo.cxNorm, geo.cyNorm, geo.srcW, geo.srcH)
		}

		if (geo != null && !continuousOn) {
			pendingDeliverRunnable?.let { uiHandler.removeCallbacks(it) }
			pendingDeliverRunnable = Runnable {
				if (!destroyed && !isFinishing) {
					deliverResult(content, fmt, false)
				}
			}
			uiHandler.postDelayed(pendingDeliverRunnable!!, 320)
			return
		}

		deliverResult(content, fmt, false)
	}

	private var pendingDeliverRunnable: Runnable? = null

	/**
	 * Returns the box centre as fractions of the upright frame. For 90 or 270 degrees the sides
	 * swap: a 640x480 image at 90 becomes 480x640, so a box centred at (240,320) gives (0.5,0.5).
	 * It returns null for an empty frame or a centre outside 0..1.
	 */
	internal fun hitGeometry(box: Rect, mediaImage: Image, rotationDegrees: Int): HitGeometry? {
		val srcW = if (rotationDegrees == 90 || rotationDegrees == 270) mediaImage.height else mediaImage.width
		val srcH = if (rotationDegrees == 90 || rotationDegrees == 270) mediaImage.width else mediaImage.height
		if (srcW <= 0 || srcH <= 0) return null
		val mx = (box.left + box.right) / 2f / srcW
		val my = (box.top + box.bottom) / 2f / srcH
		if (mx < 0f || mx > 1f || my < 0f || my > 1f) return null
		return HitGeometry(mx, my, srcW, srcH)
	}

	/**
	 * The one exit for every result. Blank content cancels in single mode, or re-arms scanning in
	 * continuous mode.
	 */
	private fun deliverResult(content: String, format: String, fromAlbum: Boolean) {
		if (destroyed || isFinishing) return
		if (content.isBlank()) {
			if (!continuousOn) finishAsCancel()
			else { captureDone = false; waitingUserPick = false }
			return
		}
		if (continuousOn) {
			val now = System.currentTimeMillis()
			// Example: the same text at 0 ms and at 1000 ms is sent once, and the second only
			// re-arms scanning; the time is updated only on an emit, so a repeat at 1300 ms goes
			// through.
			if (content == lastEmittedContent && now - lastEmitAt < 1200) {
				scheduleResumeScan()
				return
			}
			lastEmittedContent = content
			lastEmitAt = now
		}
		vibrateIfNeeded()
		hitCount++
		if (continuousOn) {
			CodeScanHitBus.emitHit(content, format, fromAlbum)
			waitingUserPick = false
			multiPickLayer?.clear()
			scheduleResumeScan()
		} else {
			val result = Intent()
			result.putExtra(EXTRA_PAYLOAD, content)
			result.putExtra(EXTRA_FORMAT, format)
			result.putExtra(EXTRA_FROM_ALBUM_RESULT, fromAlbum)
			setResult(Activity.RESULT_OK, result)
			finish()
		}
	}

	/**
	 * Any earlier pending re-arm is replaced, so captureDone clears 600 ms after the latest
	 * result.
	 */
	private fun scheduleResumeScan() {
		resumeScanRunnable?.let { uiHandler.removeCallbacks(it) }
		resumeScanRunnable = Runnable {
			if (!destroyed && !isFinishing) {
				captureDone = false
				lastPickFromAlbum = false
			}
		}
		uiHandler.postDelayed(resumeScanRunnable!!, 600)
	}

	/**
	 * Gives a 40 ms pulse through VibratorManager on API 31 and later, a VibrationEffect on 26 to
	 * 30, or the older call below that; any failure is ignored.
	 */
	private fun vibrateIfNeeded() {
		if (!vibrateOn) return
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				val vm = getSystemService(VibratorManager::class.java)
				vm?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
			} else {
				@Suppress("DEPRECATION")
				val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					v?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
				} else {
					@Suppress("DEPRECATION")
					v?.vibrate(40)
				}
			}
		} catch (_: Exception) { }
	}

	private fun finishWithError(code: Int) {
		val result = Intent()
		result.putExtra(EXTRA_ERR, code)
		setResult(Activity.RESULT_CANCELED, result)
		finish()
	}

	/**
	 * Cancels, but flags whether any results were delivered before; in continuous mode these were
	 * already emitted through the bus.
	 */
	private fun finishAsCancel() {
		val result = Intent()
		if (hitCount > 0) result.putExtra(EXTRA_HAD_HITS, true)
		setResult(Activity.RESULT_CANCELED, result)
		finish()
	}

	override fun onBackPressed() { finishAsCancel() }

	// ========== 补光 ==========

	private fun flipTorch() {
		// torchOn and the icon change only in the listener, on the main thread, after
		// enableTorch's future completes.
		if (!flashAvailable) return
		val cam = deviceCam ?: return
		val next = !torchOn
		cam.cameraControl.enableTorch(next).addListener({
			torchOn = next
			refreshFlashBtn()
		}, ContextCompat.getMainExecutor(this))
	}

	// ========== 缩放 ==========

	internal fun easeZoomToward(target: Float) {
		val cam = deviceCam ?: return
		val clamped = target.coerceIn(1f, zoomCeiling)
		zoomAim = clamped
		zoomNow += (clamped - zoomNow) * 0.30f
		if (kotlin.math.abs(zoomNow - clamped) < 0.02f) zoomNow = clamped
		cam.cameraControl.setZoomRatio(zoomNow)
		if (zoomNow == clamped) return
		zoomEaseRunnable?.let { uiHandler.removeCallbacks(it) }
		zoomEaseRunnable = Runnable { easeZoomToward(clamped) }
		uiHandler.postDelayed(zoomEaseRunnable!!, 50)
	}

	/**
	 * Prefers the camera's reported ratio and falls back to the last ratio sent.
	 */
	internal fun readLiveZoom(): Float {
		return deviceCam?.cameraInfo?.zoomState?.value?.zoomRatio ?: zoomNow
	}

	/**
	 * Cancels any easing chain and resets every zoom field, so the next smart zoom can run again.
	 */
	internal fun zoomToOne() {
		zoomEaseRunnable?.let { uiHandler.removeCallbacks(it) }
		zoomEaseRunnable = null
		zoomNow = 1f
		zoomAim = 1f
		didSmartZoom = false
		pinchActive = false
		deviceCam?.cameraControl?.setZoomRatio(1f)
	}

	// ========== UI 刷新 ==========

	private fun refreshFlashBtn() {
		val btn = flashBtn ?: return
		btn.visibility = android.view.View.VISIBLE
		btn.isEnabled = flashAvailable
		btn.alpha = if (flashAvailable) 1f else 0.4f
		val drw = loadDrawable(if (torchOn) "flashlight_on" else "flashlight_off")
			?: makeTorchIcon(torchOn)
		btn.setImageDrawable(drw)
		btn.contentDescription = if (torchOn) "轻触关闭" else "轻触照亮"
	}

	// ========== 资源释放 ==========

	override fun onDestroy() {
		// destroyed is set first, so posted callbacks, provider listeners and worker tasks that
		// run after this point return without touching views or delivering.
		destroyed = true
		resumeScanRunnable?.let { uiHandler.removeCallbacks(it) }
		zoomEaseRunnable?.let { uiHandler.removeCallbacks(it) }
		pinchEndRunnable?.let { uiHandler.removeCallbacks(it) }
		pendingDeliverRunnable?.let { uiHandler.removeCallbacks(it) }
		pendingDeliverRunnable = null
		resumeScanRunnable = null
		zoomEaseRunnable = null
		pinchEndRunnable = null
		needFlatMultiFrame = false
		flatMultiStableHits = 0
		if (torchOn) {
			try { deviceCam?.cameraControl?.enableTorch(false) } catch (_: Exception) { }
			torchOn = false
		}
		frameDecorLayer?.haltBeamLoop()
		multiPickLayer?.clear()
		try { barcodeScanner?.close() } catch (_: Exception) { }
		barcodeScanner = null
		try { providerRef?.unbindAll() } catch (_: Exception) { }
		super.onDestroy()
		// shutdownNow comes after super.onDestroy and interrupts any analysis or decoding task
		// that is still running.
		workerPool.shutdownNow()
	}
}
