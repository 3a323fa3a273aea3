/*
 * Draws the scan frame over the live preview: a centred square with corner marks and a beam that
 * sweeps down through it in a loop until haltBeamLoop. showHitMark stops the beam and marks where a
 * live hit lies, mapping frame coordinates with the preview's FILL_CENTER scaling.
 */
package uts.sdk.modules.kexCodeScan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import kotlin.math.max
import kotlin.math.min

class ScanFrameDecorView(context: Context) : View(context) {

	private val density: Float = context.resources.displayMetrics.density

	private val cornerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = 4f * density
		color = Color.rgb(7, 193, 96)
	}
	private val beamPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.FILL
		color = Color.argb(200, 7, 193, 96)
	}
	private val markPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.FILL
		color = Color.rgb(7, 193, 96)
	}
	private val markRingPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.FILL
		color = Color.WHITE
	}

	/** Beam position through the frame, 0..1; it advances every frame while the loop runs. */
	private var beamPhase: Float = 0f
	private var beamRunning: Boolean = true
	private val beamStep = Runnable { advanceBeam() }

	/** Hit mark centre in view coordinates, or null while no hit is shown. */
	internal var markX: Float? = null
		private set
	internal var markY: Float? = null
		private set

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		if (beamRunning) postDelayed(beamStep, BEAM_TICK_MS)
	}

	override fun onDetachedFromWindow() {
		removeCallbacks(beamStep)
		super.onDetachedFromWindow()
	}

	private fun advanceBeam() {
		if (!beamRunning) return
		beamPhase = (beamPhase + BEAM_TICK_MS / BEAM_CYCLE_MS) % 1f
		invalidate()
		postDelayed(beamStep, BEAM_TICK_MS)
	}

	fun haltBeamLoop() {
		beamRunning = false
		removeCallbacks(beamStep)
		invalidate()
	}

	/**
	 * The frame point (cxNorm * srcW, cyNorm * srcH) scaled by max(viewW / srcW, viewH / srcH)
	 * and centred, as the preview draws the frame.
	 */
	fun showHitMark(cxNorm: Float, cyNorm: Float, srcW: Int, srcH: Int) {
		haltBeamLoop()
		if (srcW <= 0 || srcH <= 0) return
		val scale = max(width.toFloat() / srcW, height.toFloat() / srcH)
		markX = cxNorm * srcW * scale + (width - srcW * scale) / 2f
		markY = cyNorm * srcH * scale + (height - srcH * scale) / 2f
		invalidate()
	}

	internal fun frameRect(): RectF {
		val side = min(width, height) * 0.7f
		val left = (width - side) / 2f
		val top = (height - side) / 2f
		return RectF(left, top, left + side, top + side)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		if (width <= 0 || height <= 0) return
		val f = frameRect()
		val arm = f.width() * 0.12f
		for ((x, y, dx) in listOf(Triple(f.left, f.top, 1f), Triple(f.right, f.top, -1f))) {
			canvas.drawLine(x, y, x + arm * dx, y, cornerPaint)
			canvas.drawLine(x, y, x, y + arm, cornerPaint)
			canvas.drawLine(x, f.bottom, x + arm * dx, f.bottom, cornerPaint)
			canvas.drawLine(x, f.bottom, x, f.bottom - arm, cornerPaint)
		}
		if (beamRunning) {
			val y = f.top + f.height() * beamPhase
			canvas.drawRect(f.left + arm / 2f, y - density, f.right - arm / 2f, y + density, beamPaint)
		}
		val mx = markX
		val my = markY
		if (mx != null && my != null) {
			canvas.drawCircle(mx, my, 18f * density, markRingPaint)
			canvas.drawCircle(mx, my, 10f * density, markPaint)
		}
	}

	private companion object {
		const val BEAM_TICK_MS = 16L
		const val BEAM_CYCLE_MS = 2000f
	}
}
