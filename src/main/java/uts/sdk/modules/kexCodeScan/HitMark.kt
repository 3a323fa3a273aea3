/*
 * Describes where a scan hit was found on screen, keeping the raw value, format code and name, and
 * bounding rectangle.
 */
package uts.sdk.modules.kexCodeScan

import android.graphics.Rect

/**
 * 扫码命中「识别框」数据：[screenRect] 为主定位数据；中点由 [Rect.exactCenterX] / [Rect.exactCenterY] 自动推导。
 */
data class HitMark(
	val rawValue: String,
	val format: Int,
	val formatName: String,
	val screenRect: Rect
) {
	/**
	 * Computed on each read without rounding: left 10 and right 15 give 12.5.
	 */
	val centerX: Float get() = screenRect.exactCenterX()
	val centerY: Float get() = screenRect.exactCenterY()
}
