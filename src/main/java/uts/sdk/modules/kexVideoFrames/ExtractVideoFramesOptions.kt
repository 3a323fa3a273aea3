package uts.sdk.modules.kexVideoFrames

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 抽帧参数
 * - filePath: 视频文件路径(支持 file:// 前缀)
 * - frameCount: 抽取的帧数量, 等间隔抽取, 默认 30
 * - durationMs: 抽帧时间跨度(毫秒), 超过视频时长时按视频时长, 决定抽帧间隔, 默认 2000
 * - width: 输出帧宽(像素), 原帧会缩放至该宽, 默认 160
 * - height: 输出帧高(像素), 默认 80
 */
open class ExtractVideoFramesOptions (
    @JsonNotNull
    var filePath: String,
    @JsonNotNull
    var frameCount: Number,
    @JsonNotNull
    var durationMs: Number,
    @JsonNotNull
    var width: Number,
    @JsonNotNull
    var height: Number
): UTSObject()
