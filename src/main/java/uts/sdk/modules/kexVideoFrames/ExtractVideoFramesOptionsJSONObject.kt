/*
 * Mirrors the option fields as lateinit properties on a JSON object; reading an unset one throws.
 */
package uts.sdk.modules.kexVideoFrames

import io.dcloud.uts.UTSJSONObject

open class ExtractVideoFramesOptionsJSONObject : UTSJSONObject() {
    lateinit var filePath: String
    lateinit var frameCount: Number
    lateinit var durationMs: Number
    lateinit var width: Number
    lateinit var height: Number
}
