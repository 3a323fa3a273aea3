/*
 * Exposes frame extraction two ways: the JSON-object entry copies its fields into typed options,
 * and the typed entry passes them to the extractor.
 */
package uts.sdk.modules.kexVideoFrames

import io.dcloud.uts.UTSArray

/**
 * 同步抽取视频帧为 RGB565 十六进制串数组
 */
val extractVideoFrames = fun(options: ExtractVideoFramesOptions): UTSArray<String> {
	// Wraps the plain Array<String> returned by the extractor as a UTSArray for the caller.
	return UTSArray.fromNative(
		VideoFrameExtractor.extractRGB565HexList(
			options.filePath,
			options.frameCount,
			options.durationMs,
			options.width,
			options.height
		));
};

fun extractVideoFramesByJs(options: ExtractVideoFramesOptionsJSONObject): UTSArray<String> {
	return extractVideoFrames(
		ExtractVideoFramesOptions(
			options.filePath,
			options.frameCount,
			options.durationMs,
			options.width,
			options.height
		)
	);
};
