/*
 * Shows a frozen camera frame filling the view and marks each detected barcode with a dot that a
 * touch can pick. presentStillFrame takes the bitmap, the raw ML Kit boxes and the preview crop.
 * rebuildHitMarks then shifts each box by the crop, clips it to the frame and maps it with the
 * same centre-crop scale that onDraw uses for the bitmap. Because the marks depend on view size,
 * onLayout rebuilds them when the bounds change. pickHitAt returns the mark nearest a touch within
 * touchR, and clear recycles the bitmap and hides the view.
 */
package uts.sdk.modules.kexCodeScan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import com.google.mlkit.vision.barcode.common.Barcode

import kotlin.math.max

/**
 * 静帧画布 + 命中点标记。
 *
 * - **底图**：冻帧按铺满（居中裁切）方式绘制，并叠一层浅色遮罩。
 * - **叠加**：每个 barcode 的 boundingBox 经 crop 偏移 + 同 scale 映射到画布。
 * - **绘制**：浅绿色光晕圆（背后）+ 白色圆底 + 绿色实心小点（前景锚点）。
 */
class MultiCodePickView(context: Context) : View(context) {

    /**
     * The view recycles this bitmap in presentStillFrame and clear, so a caller must not use a
     * bitmap after handing it over.
     */
    private var stillFrame: Bitmap? = null
    private var stillW: Int = 0
    private var stillH: Int = 0

    /** 当前冻帧里的全部命中点（原始 boundingBox，未映射）。 */
    private var rawHits: List<Barcode> = emptyList()

    /** 命中点经 visualCrop 偏移并映射到画布后的标记（布局变化或新冻帧时重算）。 */
    private var hitMarks: List<HitMark> = emptyList()

    /** 预览裁切区域，用于把原始帧坐标偏移到冻帧坐标。 */
    private var visualCrop: Rect = Rect()

    private val density: Float = context.resources.displayMetrics.density
    /**
     * Radii are given in dp and scaled by density; touchR serves as both the halo radius and the
     * pick radius.
     */
    private val dotOuterR: Float = 18f * density
    private val dotInnerR: Float = 6f * density
    private val touchR: Float = 28f * density

    private val haloPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(60, 7, 193, 96)
    }
    private val shellPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val corePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.rgb(7, 193, 96)
    }
    private val shadePaint: Paint = Paint().apply {
        color = Color.argb(40, 0, 0, 0)
    }

    private var layerW: Int = 0
    private var layerH: Int = 0

    /**
     * The size is recorded on every layout, but marks are rebuilt only when the bounds changed and
     * there are hits to map.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        layerW = r - l
        layerH = b - t
        if (changed && rawHits.isNotEmpty()) {
            rebuildHitMarks()
        }
    }

    /**
     * 把整帧位图 + 全部命中框一次性交给画布。
     *
     * @param bitmap          冻帧原图
     * @param barcodes        命中框列表
     * @param visualCropRect  预览裁切区域
     */
    fun presentStillFrame(bitmap: Bitmap, barcodes: List<Barcode>, visualCropRect: Rect) {
        stillFrame?.recycle()
        stillFrame = bitmap
        rawHits = barcodes
        // The Rect is copied so that later changes to the caller's Rect do not move the marks.
        visualCrop = Rect(visualCropRect)
        stillW = bitmap.width
        stillH = bitmap.height
        rebuildHitMarks()
        visibility = VISIBLE
        invalidate()
    }

    /** 把 ML Kit 的 boundingBox（原始帧坐标）换算成画布坐标的命中标记。 */
    private fun rebuildHitMarks() {
        // Before the first layout, or without a frame, the marks stay empty; onLayout rebuilds
        // them once a size is known.
        if (layerW <= 0 || layerH <= 0 || stillW <= 0 || stillH <= 0) {
            hitMarks = emptyList()
            return
        }
        val out = ArrayList<HitMark>()
        for (b in rawHits) {
            // Barcodes without a bounding box get no mark.
            val bb = b.boundingBox ?: continue
            val shifted = Rect(
                bb.left - visualCrop.left,
                bb.top - visualCrop.top,
                bb.right - visualCrop.left,
                bb.bottom - visualCrop.top,
            )
            // intersect clips the copy in place and returns false when the box lies wholly outside
            // the frame, which drops that barcode.
            val clipped = Rect(shifted)
            if (!clipped.intersect(0, 0, stillW, stillH)) continue
            out.add(
                HitMark(
                    b.rawValue ?: "",
                    b.format,
                    SymbologyUtil.nameOf(b.format),
                    mapBoxToScreen(clipped, stillW, stillH, layerW, layerH),
                ),
            )
        }
        hitMarks = out
    }

    fun clear() {
        stillFrame?.recycle()
        stillFrame = null
        rawHits = emptyList()
        hitMarks = emptyList()
        visualCrop.setEmpty()
        stillW = 0
        stillH = 0
        visibility = GONE
        invalidate()
    }

    /** 反查落点命中的 mark（命中半径 = [touchR]）。 */
    fun pickHitAt(x: Float, y: Float): HitMark? {
        // The first pass finds the nearest mark by squared distance and only then applies the
        // radius test, so a touch between two marks picks the closer one.
        var best: HitMark? = null
        var bestSq: Float = -1f
        for (m in hitMarks) {
            val dx: Float = x - m.centerX
            val dy: Float = (y - m.centerY)
            val d = dx * dx + dy * dy
            if (bestSq < 0f || d < bestSq) {
                bestSq = d
                best = m
            }
        }
        val hit = best ?: return null
        val dx: Float = x - hit.centerX
        val dy: Float = (y - hit.centerY)
        // Comparing squared values avoids a square root; at density 2, touchR is 56 px, so touches
        // up to 56 px from the centre are accepted.
        if (!(dx * dx + dy * dy <= touchR * touchR)) return null
        return hit
    }

    /**
     * 把冻帧坐标里的 boundingBox 按铺满（居中裁切）方式映射到视图。
     * 步骤：scale=max(view/img) -> offset=(view-img*scale)/2 ->
     * left' = left * scale + offX ...
     */
    private fun mapBoxToScreen(
        bb: Rect,
        imgW: Int,
        imgH: Int,
        viewW: Int,
        viewH: Int,
    ): Rect {
        // For example, a 1080x1920 view with a 720x1280 frame gives scale 1.5 and zero offsets. A
        // 640x480 frame gives max(1.6875, 4.0) = 4.0, so the drawn width is 2560 and offX = (1080
        // - 2560) / 2 = -740, which cuts off both sides.
        val scale = max(viewW.toFloat() / imgW.toFloat(), viewH.toFloat() / imgH.toFloat())
        val offX: Float = (viewW - imgW * scale) / 2f
        val offY: Float = (viewH - imgH * scale) / 2f
        val left = (bb.left * scale + offX).toInt()
        val top = (bb.top * scale + offY).toInt()
        val right = (bb.right * scale + offX).toInt()
        val bottom = (bb.bottom * scale + offY).toInt()
        return Rect(left, top, right, bottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = stillFrame
        if (bmp != null && layerW > 0 && layerH > 0) {
            // Uses the same scale and centring as mapBoxToScreen so the marks line up with the
            // image; changing one requires changing the other.
            val scale = max(layerW.toFloat() / bmp.width, layerH.toFloat() / bmp.height)
            val drawW = (bmp.width * scale).toInt()
            val drawH = (bmp.height * scale).toInt()
            val offsetX = (layerW - drawW) / 2
            val offsetY = (layerH - drawH) / 2
            val dest = Rect(offsetX, offsetY, offsetX + drawW, offsetY + drawH)
            canvas.drawBitmap(bmp, null, dest, null)
            // The shade covers only the drawn image area, not the whole view.
            canvas.drawRect(dest, shadePaint)
        }
        // Circles are drawn from largest to smallest (halo, white shell, green core) so each
        // smaller circle sits on top of the larger one.
        for (mark in hitMarks) {
            canvas.drawCircle(mark.centerX, mark.centerY, touchR, haloPaint)
            canvas.drawCircle(mark.centerX, mark.centerY, dotOuterR, shellPaint)
            canvas.drawCircle(mark.centerX, mark.centerY, dotInnerR, corePaint)
        }
    }
}
