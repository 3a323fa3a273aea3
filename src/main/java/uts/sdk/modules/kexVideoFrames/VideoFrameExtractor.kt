/*
 * Decodes evenly spaced frames from a video with MediaMetadataRetriever, rotates each to display
 * orientation, scales it to the output size and writes its pixels as big-endian RGB565 bytes in
 * two-character uppercase hex strings. Arguments get defaults through intOf and the path is
 * cleaned by normalizePath; the retriever is opened by path first and by Uri second. Each frame is
 * converted as soon as it is decoded, using one reused pixel buffer. A frame that cannot be
 * decoded or read becomes a black placeholder, so each frame still adds outW*outH*2 entries.
 */
package uts.sdk.modules.kexVideoFrames

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log

import io.dcloud.uts.UTSAndroid

import kotlin.math.roundToInt

object VideoFrameExtractor {

    private const val TAG = "kex-video-frames"

    /**
     * 抽取视频帧并生成 RGB565 十六进制字符串数组
     *
     * 算法: RGB565, 大端序(高字节在前), hex 项数 = 帧数 * 宽 * 高 * 2
     * 抽帧: MediaMetadataRetriever.getFrameAtTime 按等间隔取 frameCount 帧, 每帧再即时转 RGB565
     * (不预先缓存 Bitmap, 内存占用恒定)。
     * 方向: MediaMetadataRetriever 解码出的 Bitmap 是"视频编码方向"(可能带 90/180/270 度旋转),
     * 读取 METADATA_KEY_VIDEO_ROTATION 并把每帧旋转到显示方向正放后再转 RGB565。
     *
     * @param filePath 视频路径(支持 file:// 前缀或 Uri)
     * @param frameCount 抽帧数量(默认 30)
     * @param durationMs 抽帧时间跨度(毫秒)(默认 2000), 超过视频时长时按视频时长, 决定抽帧时间间隔
     * @param width 输出帧宽(默认 160)
     * @param height 输出帧高(默认 80)
     * @return 空数组表示路径为空或视频无法打开
     */
    @JvmStatic
    fun extractRGB565HexList(
        filePath: String?,
        frameCount: Number?,
        durationMs: Number?,
        width: Number?,
        height: Number?,
    ): Array<String> {
        // A null path is handled like an empty one and gives an empty result.
        val path = filePath ?: ""
        if (path.isEmpty()) {
            Log.d(TAG, "android filePath 为空, 返回空")
            return emptyArray()
        }
        val resolvedPath = normalizePath(path)
        // Null, zero, negative or NaN values fall back to the default, and fractions truncate, so
        // 29.9 frames becomes 29.
        val n = intOf(frameCount, 30)
        val durMs = intOf(durationMs, 2000)
        val outW = intOf(width, 160)
        val outH = intOf(height, 80)
        Log.d(TAG, "android 开始: filePath=${path}, 实际路径=${resolvedPath}, frameCount=${n}, durationMs=${durMs}, outSize=${outW}x${outH}")

        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(resolvedPath)
        } catch (e: Exception) {
            Log.d(TAG, "android setDataSource(路径) 失败, 尝试 Uri 方式: ${e.message}")
            var opened = false
            try {
                val ctx = UTSAndroid.getAppContext()
                if (ctx != null) {
                    r.setDataSource(ctx, Uri.parse(path))
                    opened = true
                } else {
                    Log.d(TAG, "android getAppContext 为 null")
                }
            } catch (e2: Exception) {
                Log.d(TAG, "android setDataSource(Context,Uri) 失败: ${e2.message}")
            }
            if (!opened) {
                r.release()
                Log.d(TAG, "android 视频无法打开, 返回空")
                return emptyArray()
            }
        }

        // 读视频真实时长(毫秒), 与目标时长取较小者; 读不到时用目标时长
        var videoDurMs = durMs
        try {
            val dStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (dStr != null) {
                val dl = dStr.toLongOrNull() ?: 0L
                // Example: a 1500 ms video with durMs 2000 gives 1500; a zero or unparsable
                // duration keeps durMs.
                if (dl > 0L) videoDurMs = minOf(dl, videoDurMs.toLong()).toInt()
            }
        } catch (e: Exception) {
            Log.d(TAG, "android 读取时长失败, 用默认: ${e.message}")
        }
        Log.d(TAG, "android 视频时长(毫秒)=${videoDurMs}")

        // 视频旋转角度(0/90/180/270): 帧是"编码方向"的, 需按此旋转到显示方向才正放
        var rotation = 0
        try {
            val rStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            rotation = rStr?.toIntOrNull() ?: 0
        } catch (e: Exception) { /* 读不到按 0 */ }
        Log.d(TAG, "android 视频旋转角度=${rotation}")

        // 预期输出 hex 项数 = 帧数 * 宽 * 高 * 2, 每项为一个字节
        val outLen = n * outW * outH * 2

        // 每像素输出 2 项(高/低字节), 共 n * outW * outH * 2 项
        val out = ArrayList<String>(outLen)
        // av: 相邻抽帧时间间隔(毫秒)
        val av = if (n > 0) videoDurMs.toDouble() / n else 0.0

        // RGB565 转换复用像素数组, 避免逐帧分配
        val pixels = IntArray(outW * outH)

        // API 27 及以上用 OPTION_CLOSEST 取精确帧, 更低版本用 OPTION_CLOSEST_SYNC 取最近关键帧
        val opt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            MediaMetadataRetriever.OPTION_CLOSEST
        } else {
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        }
        Log.d(TAG, "android 抽帧间隔=${av}ms, 末帧时间点=${(n - 1) * av}ms, 取帧选项=${opt}")

        var failed = 0
        // n is 0 only when the input lies between 0 and 1 and truncates to 0; the loop then does
        // not run and the result is empty.
        for (i in 0 until n) {
            // getFrameAtTime 单位微秒
            val t = (i * av).roundToInt().toLong() * 1000
            var bmp: Bitmap? = null
            try { bmp = r.getFrameAtTime(t, opt) } catch (e: Exception) { /* 末帧时间点可能略长于流末, 改用首帧兜底 */ }
            if (bmp == null) {
                try { bmp = r.getFrameAtTime(0L, opt) } catch (e: Exception) { /* 失败则下面用黑帧占位 */ }
            }
            if (bmp == null) {
                // 该帧彻底失败, 用黑帧占位保证 hex 长度 = 帧数 * 尺寸 * 2
                failed++
                for (p in 0 until pixels.size) { out.add("00"); out.add("00") }
                continue
            }
            // 视频帧是"编码方向"的, 按旋转角度转成显示方向
            var rot: Bitmap = bmp
            try {
                // Only exactly 90, 180 or 270 cause a rotation; any other value leaves the frame
                // as decoded.
                if (rotation == 90 || rotation == 270) {
                    val m = Matrix(); m.postRotate(rotation.toFloat())
                    rot = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                } else if (rotation == 180) {
                    val m = Matrix(); m.postRotate(180f)
                    rot = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                }
                // The decoded frame is recycled only when rotation produced a separate bitmap, so
                // the bitmap still in use is not freed.
                if (rot != bmp) bmp.recycle()
            } catch (e: Exception) { Log.d(TAG, "android 旋转失败: ${e.message}"); rot = bmp }
            // 缩放到输出尺寸(filter=true)
            val scaled = if (rot.width == outW && rot.height == outH) rot
                         else Bitmap.createScaledBitmap(rot, outW, outH, true)
            // getPixels 取整图 ARGB 像素; 失败则黑帧占位
            val ok = try { scaled.getPixels(pixels, 0, outW, 0, 0, outW, outH); true } catch (e: Exception) { false }
            // Both bitmaps are freed before conversion because only the copied pixel values are
            // needed from here on.
            if (scaled != rot) scaled.recycle()
            rot.recycle()
            if (!ok) { failed++; for (p in 0 until pixels.size) { out.add("00"); out.add("00") }; continue }
            // 逐像素即时转 RGB565 成 hex(大端序: 高字节在前)
            for (p in 0 until pixels.size) {
                val pix = pixels[p]
                // Alpha is dropped and each channel keeps its top bits. Example: 0xFF8040C0 gives
                // r5 16, g6 16, b5 24 and v 0x8218, written as "82" then "18".
                val r5 = (pix shr 16 and 0xFF) shr 3
                val g6 = (pix shr 8 and 0xFF) shr 2
                val b5 = (pix and 0xFF) shr 3
                val v = (r5 shl 11) or (g6 shl 5) or b5   // 大端序: 先 R5 后 G6 后 B5
                out.add(toHex(v shr 8 and 0xFF))         // 高字节
                out.add(toHex(v and 0xFF))               // 低字节
            }
        }
        // The retriever is released after the loop; the failed-open branch above releases it
        // before its own early return.
        r.release()
        Log.d(TAG, "android 完成: hex数=${out.size}, 期望=${outLen}${if (out.size != outLen) " ⚠️长度异常" else ""}${if (failed > 0) ", 失败帧=${failed}" else ""}")
        return out.toTypedArray()
    }

    /**
     * 路径标准化:
     * 1. 去除前后空格
     * 2. 去除 file:// 前缀
     * 结果为空时返回原串
     */
    private fun normalizePath(raw: String): String {
        var p = raw.trim()
        if (p.startsWith("file://")) p = p.substring(7)
        // 其他前缀(android:// / content:// 等)暂不做剥离, 由 setDataSource 接口处理
        return if (p.isEmpty()) raw else p
    }

    /**
     * Goes through Double so any Number subtype works; only strictly positive values are accepted.
     */
    private fun intOf(v: Number?, def: Int): Int {
        if (v == null) return def
        return v.toDouble().let { if (it > 0) it.toInt() else def }
    }

    private fun toHex(v: Int): String {
        // Masks to one byte and pads to two digits, so 10 becomes "0A" and 255 becomes "FF".
        val s = Integer.toHexString(v and 0xFF).uppercase()
        return if (s.length == 1) "0$s" else s
    }
}
