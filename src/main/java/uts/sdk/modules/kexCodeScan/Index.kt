/*
 * Starts a native barcode capture screen from the current page's Activity and reports the outcome
 * to the caller's success, fail and complete callbacks. openCodeScan, or openCodeScanByJs after it
 * wraps a JSON options object into CodeScanOptions, checks for an Activity. launchCapture then
 * resets any previous session, registers a one-shot activity-result hook and starts the capture
 * Activity with the options packed into Intent extras. In continuous mode a 120 ms interval drains
 * hits from CodeScanHitBus and pushes each one as a success while the screen is still open. The
 * module-level variables hold a single active session, so starting a new scan first tears down the
 * earlier hook and timer.
 */
package uts.sdk.modules.kexCodeScan

import android.app.Activity
import android.content.Intent

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.setInterval

val CodeScanErrorSubject: String = "kex-code-scan"

/**
 * Maps each error code passed to CodeScanFailImpl by emitFailure to its message; the keys are the
 * codes this file uses.
 */
val CodeScanErrorText: Map<Number, String> = Map(
    _uA(
        _uA(9021001, "当前无法获取页面 Activity"),
        _uA(9021002, "相机权限被拒绝"),
        _uA(9021003, "用户取消扫码"),
        _uA(9021004, "未获取到有效的扫码结果")
    )
)

/**
 * Request code passed to startActivityForResult; the hook returns early for any other request
 * code.
 */
val LAUNCH_REQ: Int = 53011
val EXTRA_PAYLOAD: String = "kex_content"
val EXTRA_FORMAT: String = "kex_format"
val EXTRA_SMART_ZOOM: String = "kex_smart_zoom"
val EXTRA_VIBRATE: String = "kex_vibrate"
val EXTRA_CONTINUOUS: String = "kex_continuous"
val EXTRA_FROM_ALBUM: String = "kex_from_album"
val EXTRA_FORMATS: String = "kex_formats"
val EXTRA_ERR: String = "kex_err"
val EXTRA_FROM_ALBUM_RESULT: String = "kex_result_from_album"
val EXTRA_HAD_HITS: String = "kex_had_hits"
/**
 * The capture Activity is launched by class name, so renaming or moving it requires updating this
 * string.
 */
val CAPTURE_ACTIVITY: String = "uts.sdk.modules.kexCodeScan.CodeCaptureActivity"

// ---------------------------------------------------------------------------
//  内部状态
// ---------------------------------------------------------------------------

var activeOptions: CodeScanOptions? = null

/** 续扫模式下已回推的命中数。 */
var continuousHitCount: Int = 0
/**
 * Recorded at launch so the result hook can still tell a continuous session after activeOptions
 * has been cleared.
 */
var sessionContinuous: Boolean = false

// 结果回调与轮询句柄
var activityResultHook: ((Int, Int, Intent?) -> Unit)? = null
/**
 * -1 means no interval is running; clearPollTimer only acts on values of 0 or more.
 */
var pollTimerId: Number = -1

// ---------------------------------------------------------------------------

/**
 * # 一次扫码的完整流程
 *
 * 1. 取当前页 Activity（[UTSAndroid.getUniActivity]），没有则直接失败。
 * 2. 在全局 [UTSAndroid.onAppActivityResult] 上挂回调，再用 [Activity.startActivityForResult]
 *    拉起扫码界面。
 * 3. 回调只处理 [LAUNCH_REQ]，收到后立即解除挂载：
 *      * 成功 → [CodeScanSuccess]，回调 `success` 与 `complete`
 *      * 用户取消 / 相机权限被拒 / 无结果 → [CodeScanFailImpl]，回调 `fail` 与 `complete`
 *      * 续扫模式下关闭前已有命中 → 只回调 `complete`
 */
val openCodeScan: (options: CodeScanOptions?) -> Unit = fun(options: CodeScanOptions?) {
    val host = UTSAndroid.getUniActivity()
    if (host == null) {
        emitFailure(options, 9021001)
        return
    }
    launchCapture(host, options)
}

/**
 * Can be called repeatedly: it clears only when an id is stored, then resets the id to -1.
 */
fun clearPollTimer() {
    if (pollTimerId >= 0) {
        clearInterval(pollTimerId)
        pollTimerId = -1
    }
}

/** 清空 bus，把每条新命中回推给 JS。 */
fun drainHits() {
    // Without an active session the bus is not polled at all.
    val opts = activeOptions ?: return
    while (true) {
        // Each hit is read by index: 0 is the content, 1 is the symbology name, and 2 is "1" when
        // the hit came from an image.
        val hit = CodeScanHitBus.pollHit() ?: break
        continuousHitCount++
        opts.success?.invoke(
            CodeScanSuccess(
                content = hit[0],
                format = hit[1],
                fromAlbum = hit[2] == "1"
            )
        )
    }
}

fun launchCapture(host: Activity, opts: CodeScanOptions?) {
    // Unregisters any hook left by an earlier unfinished scan so that two hooks never handle the
    // same result.
    activityResultHook?.let { UTSAndroid.offAppActivityResult(it) }
    activityResultHook = null
    clearPollTimer()
    CodeScanHitBus.detach()

    activeOptions = opts
    continuousHitCount = 0
    sessionContinuous = opts?.continuous == true
    if (sessionContinuous) {
        // Polling every 120 ms delivers hits while the capture screen stays in front; the result
        // hook stops this timer.
        pollTimerId = setInterval({ drainHits() }, 120)
    }

    val hook = fun(reqCode: Int, resultCode: Int, data: Intent?) {
        if (reqCode != LAUNCH_REQ) return

        // Teardown runs before any callback: the timer stops, a final drainHits flushes hits
        // queued before closing, and then the bus is detached.
        activityResultHook?.let { UTSAndroid.offAppActivityResult(it) }
        activityResultHook = null
        clearPollTimer()
        drainHits()
        CodeScanHitBus.detach()

        // Options are taken and cleared before the callbacks run, so a callback that starts a new
        // scan gets a fresh session.
        val cb = activeOptions
        activeOptions = null
        val wasContinuous = sessionContinuous
        sessionContinuous = false

        if (resultCode != Activity.RESULT_OK) {
            // Any non-OK result defaults to user cancel; only a carried 9021002 turns it into
            // permission denied, and other carried values are ignored.
            var errCode: Number = 9021003
            if (data != null) {
                val carried = data.getIntExtra(EXTRA_ERR, 0)
                if (carried == 9021002) {
                    errCode = 9021002
                }
            }
            // A continuous session that delivered hits ends with complete only and no fail; for
            // example, 3 hits give {closed: true, hitCount: 3}.
            if (wasContinuous && continuousHitCount > 0) {
                cb?.complete?.invoke(_uO("closed" to true, "hitCount" to continuousHitCount))
                return
            }
            // Covers a continuous session whose capture screen reports hits through EXTRA_HAD_HITS
            // even though none were counted here; hitCount can then be 0.
            if (wasContinuous && data != null && data.getBooleanExtra(EXTRA_HAD_HITS, false)) {
                cb?.complete?.invoke(_uO("closed" to true, "hitCount" to continuousHitCount))
                return
            }
            emitFailure(cb, errCode)
            return
        }

        var raw = ""
        var kindName = ""
        val fromAlbum = if (data != null) data.getBooleanExtra(EXTRA_FROM_ALBUM_RESULT, false) else false
        if (data != null) {
            raw = data.getStringExtra(EXTRA_PAYLOAD) ?: ""
            kindName = data.getStringExtra(EXTRA_FORMAT) ?: ""
        }
        // An OK result with a missing or empty payload is reported as 9021004.
        if (raw.isEmpty()) {
            emitFailure(cb, 9021004)
            return
        }

        val success = CodeScanSuccess(
            content = raw,
            format = kindName,
            fromAlbum = fromAlbum,
        )
        // complete receives the same success object as success.
        cb?.success?.invoke(success)
        cb?.complete?.invoke(success)
    }
    // Stored so that a later launchCapture can unregister it.
    activityResultHook = hook
    UTSAndroid.onAppActivityResult(hook)

    var formatsJoined = ""
    // Defaults apply when the options or a field are absent: smart zoom and vibrate on, continuous
    // and album off.
    var smartZoom = true
    var vibrate = true
    var continuous = false
    var wantsAlbum = false
    if (opts != null) {
        if (opts.smartZoom != null) { smartZoom = opts.smartZoom!! }
        if (opts.vibrate != null) { vibrate = opts.vibrate!! }
        if (opts.continuous != null) { continuous = opts.continuous!! }
        if (opts.fromAlbum != null) { wantsAlbum = opts.fromAlbum!! }
        val formats = opts.formats
        if (formats != null) {
            if (formats.length > 0) {
                val names = UTSArray<String>()
                var i: Number = 0
                while (i < formats.length) {
                    val n = formats[i]
                    // Null or empty names are dropped, so ["QR_CODE", "", "EAN_13"] becomes
                    // "QR_CODE,EAN_13"; an empty list leaves formatsJoined as "".
                    if (n != null && n.length > 0) {
                        names.push(n)
                    }
                    i++
                }
                formatsJoined = names.join(",")
            }
        }
    }

    val launch = Intent()
    launch.setClassName(host, CAPTURE_ACTIVITY)
    launch.putExtra(EXTRA_SMART_ZOOM, smartZoom)
    launch.putExtra(EXTRA_VIBRATE, vibrate)
    launch.putExtra(EXTRA_CONTINUOUS, continuous)
    launch.putExtra(EXTRA_FROM_ALBUM, wantsAlbum)
    launch.putExtra(EXTRA_FORMATS, formatsJoined)

    // The hook is registered before this call, so the result has a handler waiting when it
    // arrives.
    host.startActivityForResult(launch, LAUNCH_REQ)
}

/**
 * fail and complete both get the same CodeScanFailImpl; with null options nothing is reported.
 */
fun emitFailure(opts: CodeScanOptions?, code: Number) {
    val fail = CodeScanFailImpl(code)
    opts?.also { cfg ->
        cfg.fail?.invoke(fail)
        cfg.complete?.invoke(fail)
    }
}

/**
 * The callbacks are wrapped in lambdas that read the JSON object's success, fail and complete each
 * time they are invoked.
 */
fun openCodeScanByJs(options: CodeScanOptionsJSONObject?) {
    val normalized = if (options != null) CodeScanOptions(
        smartZoom = options.smartZoom,
        formats = options.formats,
        vibrate = options.vibrate,
        continuous = options.continuous,
        fromAlbum = options.fromAlbum,
        success = { result -> options.success?.invoke(result) },
        fail = { error -> options.fail?.invoke(error) },
        complete = { res -> options.complete?.invoke(res) }
    ) else null
    openCodeScan(normalized)
}
